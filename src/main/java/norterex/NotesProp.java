/*
 * Declares a boolean property, default true, no restart needed: whether the Log graph shows Git notes.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class NotesProp extends @QPropDescB(key = "log.graph.showNotes",
		def = true,
		needsRestart = false,
		desc = "Set to `false` to hide Git notes in the Log graph."
) BooleanProp {
}
