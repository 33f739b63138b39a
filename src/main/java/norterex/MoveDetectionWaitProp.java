package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

/**
 * We show the user whatever changes we have if they take too long to compute.
 */
class MoveDetectionWaitProp extends @QPropDescI(
		key = "changes.moveDetection.initialWaitMillis",
		def = 100,
		needsRestart = false,
		desc = "Maximum time in milliseconds to wait for in-file move detection before "
				+ "displaying content; remaining work continues asynchronously."
) PropDescBase {
}
