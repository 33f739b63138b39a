/*
 * Declares the setting for the minimum delay between auto-scroll steps, through its annotation: 30
 * ms by default, at most 2000, applied without a restart.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class DndAutoScrollRepeatDelay extends @QPropDescI(
        key = "dnd.autoScroll.repeatDelay",
        desc = "This configures the minimum delay in ms to wait with the mouse over the top or bottom of the control while auto-scrolling.",
        def = 30,
        max = 2000,
        needsRestart = false
) PropDescBase {
}
