/*
 * Property descriptor for the horizontal scrolling mode read by scrollToLine: values 0 to 2,
 * default 2, applied without restart.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class ScrollHorizontallyOption
        extends @QPropDescI(key = "changes.scrollHorizontally", def = 2, max = 2, needsRestart = false, alternates = "changesView.scrollHorizontally", desc = "This option configures whether to scroll horizontally when going to next/previous change: 0=don't scroll horizontally, 1=scroll to begin of line, 2=scroll to change in line.") PropDescBase {
}
