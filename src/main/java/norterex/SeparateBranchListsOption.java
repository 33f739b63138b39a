/*
 * Declares a boolean setting, on by default, that shows separate 'on branches' and 'merged to
 * branches' lists instead of one combined list.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

@QPropDescB(
	key = "log.details.separateOnBranchesAndMergedToBranches",
	def = true,
	needsRestart = false,
	desc = "If set to `true` the Log's Commit (details) view will show 'on branches' and 'merged to branches' lists, otherwise one 'branches (on or merged to)' list."
)
class SeparateBranchListsOption extends BooleanProp {
}
