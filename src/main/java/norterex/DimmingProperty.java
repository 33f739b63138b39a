/*
 * Declares a boolean setting under the key log.graph.selection.dimming, false by default and
 * applied without a restart.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class DimmingProperty extends @QPropDescB(
        key = "log.graph.selection.dimming", def = false, needsRestart = false,
        desc = "Set to `true` to not keep the selected commit when the Log graph is refreshed."
) BooleanProp {
}
