/*
 * Declares the setting for the delay before auto-scrolling starts, through its annotation: 500 ms
 * by default, at most 2000, applied without a restart.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class DndAutoScrollInitialDelay extends @QPropDescI(
        key = "dnd.autoScroll.initialDelay",
        desc = "This configures the delay in ms to wait with the mouse over the top or bottom of the control to start auto-scrolling.",
        def = 500,
        max = 2000,
        needsRestart = false
) PropDescBase {
}
