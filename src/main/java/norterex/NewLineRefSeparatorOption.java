/*
 * Declares a boolean setting, off by default, that makes the details view put each ref on its own
 * line instead of separating refs with commas.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

@QPropDescB(
	key = "log.details.useNewLineAsRefSeparator",
	def = false,
	needsRestart = false,
	desc = "If set to `true` new-lines are used instead of commas to separate refs in the Log's Details view."
)
class NewLineRefSeparatorOption extends BooleanProp {
}
