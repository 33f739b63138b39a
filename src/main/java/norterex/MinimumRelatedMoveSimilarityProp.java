/*
 * Setting for the minimum similarity percent, up to 100 and 70 by default, that MoveDetection
 * applies in RELATED_PRIMARY mode without a restart.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class MinimumRelatedMoveSimilarityProp extends @QPropDescI(
		key = "changes.moveDetection.minimumRelatedMoveSimilarity",
		max = 100,
		def = 70,
		needsRestart = false,
		desc = "Minimum similarity in percent to consider two blocks moved between related and primary files."
) PropDescBase {
}
