/*
 * Declares an integer setting, default 200 and bounded from 100 to 10000, for where
 * comma-separated ref lists wrap.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

@QPropDescI(
	key = "log.details.wrapTooLongLinesAfter",
	def = 200,
	min = 100,
	max = 10000,
	needsRestart = false,
	desc = "Defines after which line length a comma-separated refs list will be wrapped in the Log's Details view."
)
class WrapLineLengthOption extends PropDescBase {
}
