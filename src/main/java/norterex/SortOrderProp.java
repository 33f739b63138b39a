package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

/** Whether the graph's notes include those marked invisible; LogGraphBuilder hands it to the notes matcher, read from the setting ShowInvisibleNotesProp declares. */
class SortOrderProp extends @QPropDescB(key = "gitnotes.showInvisibleNotes",
		def = false,
		needsRestart = false,
		desc = "Set to `true` to display Git notes marked as 'invisible'.") BooleanProp {
}
