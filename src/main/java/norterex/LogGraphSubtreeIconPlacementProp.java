package norterex;

import com.miratra.q.core.prop.QPropDescS;
import com.miratra.q.core.prop.StringProperty;

/**
 * This property defines where subtree icon will be drawn
 */
class LogGraphSubtreeIconPlacementProp extends @QPropDescS(key = "log.graph.draw.iconSubtree",
		def = "beforeMessage",
		needsRestart = false,
		options = "beforeMessage,afterMessage,inFrontOfAuthor",
		desc = """
				This option impacts the placement of the subtree icon.""") StringProperty {
}
