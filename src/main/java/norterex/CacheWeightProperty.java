/*
 * Declares the runtime-adjustable property capping the estimated bytes the move-detection cache
 * holds; zero turns caching off.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class CacheWeightProperty extends @QPropDescI(
	key="changes.moveDetection.maximumCacheWeight",
	def=33554432,
	needsRestart=false,
	desc="Maximum estimated bytes of prepared move inputs cached by the active comparison. " +
		"Zero disables caching."
) PropDescBase
{
}
