/*
 * Boolean setting that is off by default and takes effect without restart; it lets NoteRemover
 * remove notes that aren't closed.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class AllowRemovingAllNotesProperty
        extends @QPropDescB(key = "gitnotes.allowRemovingAllNotes", def = false, needsRestart = false, desc = "Set to `true` to allow the removal of all types of Git notes.") BooleanProp {
}
