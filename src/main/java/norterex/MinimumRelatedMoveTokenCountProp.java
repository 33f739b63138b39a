/*
 * Setting for the minimum token count, 16 by default and needing no restart, that MoveDetection
 * applies in RELATED_PRIMARY mode.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class MinimumRelatedMoveTokenCountProp extends @QPropDescI(
		key = "changes.moveDetection.minimumRelatedMoveTokenCount",
		def = 16,
		needsRestart = false,
		desc = "Minimum number of tokens to consider two blocks moved between related and primary files."
) PropDescBase {
}
