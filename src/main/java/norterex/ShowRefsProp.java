/*
 * Declares a boolean property, default true, no restart needed: whether the Log graph shows ref labels.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class ShowRefsProp extends @QPropDescB(key = "log.graph.showRefs",
		def = true,
		needsRestart = false,
		desc = "Set to `false` to hide the branch and tag labels in the Log graph."
) BooleanProp {
}
