/*
 * Declares the setting for how far grouped branches are indented: default 2, from 0 to 16, applied
 * without restart.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class GroupIndentProperty extends @QPropDescI(
        key = "standard.branches.groupIndent", def = 2, min = 0, max = 16, needsRestart = false,
        desc = "The indentation of grouped branches in the Branches view."
) PropDescBase {
}
