/*
 * Declares the setting changes.wordWrap.maxLines, default 10000, minimum 0, taking effect without
 * a restart.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class SizeThresholdPreference extends @QPropDescI(
        key = "changes.wordWrap.maxLines", def = 10000, min = 0, needsRestart = false,
        desc = "Above this number of lines the Changes view does not wrap lines."
) PropDescBase {
}
