/*
 * Setting for the minimum similarity percent, up to 100 and 60 by default, at which two blocks
 * count as moved.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class MinimumMoveSimilarityProp extends @QPropDescI(
		key = "changes.moveDetection.minimumMoveSimilarity",
		max = 100,
		def = 60,
		needsRestart = false,
		desc = "Minimum similarity in percent to consider two blocks moved."
) PropDescBase {
}
