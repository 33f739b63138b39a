/*
 * Declares a boolean setting for drawing the signed-commit icon in the Log graph, on by default
 * and applied without a restart.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class RowHighlightProperty extends @QPropDescB(
        key = "log.graph.draw.iconSignature", def = true, needsRestart = false,
        desc = "Set to `false` to not draw the icon of signed commits in the Log graph."
) BooleanProp {
}
