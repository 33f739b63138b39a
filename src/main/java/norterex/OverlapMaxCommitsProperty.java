/*
 * Declares the integer setting, at least 1, that is read once into `OverlapColumn.limits` when
 * that class is initialized.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class OverlapMaxCommitsProperty extends @QPropDescI(
        key = "commitnet.overlap.maxCommits", def = 50, min = 1,
        desc = "The most commits (and files listed in a tooltip) the Overlap column computes."
) PropDescBase {
}
