/*
 * On-by-default boolean setting, applied without restart, for drawing the hint while dragging Log
 * graph commits.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class LegendProperty extends @QPropDescB(
        key = "log.graph.draw.dragHint", def = true, needsRestart = false,
        desc = "Set to `false` to not draw the hint while dragging commits in the Log graph."
) BooleanProp {
}
