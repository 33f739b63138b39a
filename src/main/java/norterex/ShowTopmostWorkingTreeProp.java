/*
 * Declares the boolean property log.graph.wt.showTopmost, default false, also read under
 * log.graph.showWtNodesTopmost; GraphLayout2.insertNodes queries it to choose between prepending
 * split-out nodes and placing them near their first child.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescB;

class ShowTopmostWorkingTreeProp extends com.miratra.q.core.prop.@QPropDescB(
		key = "log.graph.wt.showTopmost",
		def = false,
		needsRestart = false,
		alternates = "log.graph.showWtNodesTopmost",
		desc = "By default, NorteRex will display the Working Tree\\/Index node next to the HEAD node. Set this property to `true` to force displaying these nodes topmost."
) BooleanProp {
}
