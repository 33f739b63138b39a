/*
 * Setting for the minimum token count, 0 by default and needing no restart, that MoveDetection
 * applies in PRIMARY_PRIMARY mode.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class MinimumMoveTokenCountProp extends @QPropDescI(
		key = "changes.moveDetection.minimumMoveTokenCount",
		def = 0,
		needsRestart = false,
		desc = "Minimum number of tokens to consider two blocks moved between related and primary files."
) PropDescBase {
}
