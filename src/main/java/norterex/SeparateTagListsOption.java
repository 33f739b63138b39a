/*
 * Declares a boolean setting, on by default, that shows separate 'same state tags' and 'closest
 * tags' lists instead of one combined list.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

@QPropDescB(
	key = "log.details.separateSameStateTagsAndClosestTags",
	def = true,
	needsRestart = false,
	desc = "If set to `true` the Log's Commit (details) view will show 'same state tags' and 'closest tags' lists, otherwise one 'tags (same state or closest)' list."
)
class SeparateTagListsOption extends BooleanProp {
}
