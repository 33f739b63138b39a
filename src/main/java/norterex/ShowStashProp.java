/*
 * Declares a boolean property, default true, no restart needed: whether the Log graph shows stashes.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class ShowStashProp extends @QPropDescB(key = "log.graph.showStashes",
		def = true,
		needsRestart = false,
		desc = "Set to `false` to hide stashes in the Log graph."
) BooleanProp {
}
