package norterex;

import com.miratra.q.core.prop.QPropDescS;
import com.miratra.q.core.prop.StringProperty;

/**
 * This property defines where the notes icon will be drawn
 */
class LogGraphNotesIconPlacementProp extends @QPropDescS(key = "log.graph.draw.iconNotes",
		def = "inFrontOfAuthor",
		needsRestart = false,
		options = "beforeMessage,afterMessage,inFrontOfAuthor",
		desc = """
				This option impacts the placement of the notes icon.""") StringProperty {
}
