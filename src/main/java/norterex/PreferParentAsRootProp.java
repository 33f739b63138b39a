/*
 * Declares a boolean property, default true, no restart needed, that lets the commit order start
 * with the start commit (usually HEAD) when it is a branch head.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class PreferParentAsRootProp extends @QPropDescB(key = "log.graph.sort.preferStartCommitAsRoot",
		def = true,
		needsRestart = false,
		desc = "Set to `false` to let the Log graph always start with the newest branch head instead of the HEAD commit."
) BooleanProp {
}
