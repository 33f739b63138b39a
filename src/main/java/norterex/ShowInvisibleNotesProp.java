/*
 * Declares a boolean property, default false, no restart needed, that shows Git notes marked
 * invisible.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class ShowInvisibleNotesProp extends @QPropDescB(key = "gitnotes.showInvisibleNotes",
		def = false,
		needsRestart = false,
		desc = """
				Set to `true` to display Git notes marked as 'invisible'.""") BooleanProp {
}
