/*
 * Declares a boolean property, default false, no restart needed, that makes the Log graph layout
 * keep parent order; an older key is registered as alternate.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

@SuppressWarnings("unused")
class LogGraphPreserveParentOrderProp extends @QPropDescB(key = "log.graph.layout.preserveParentOrder",
		def = false,
		needsRestart = false,
		alternates = "log.graph.preserveParentOrder",
		desc = """
				Set to `true` to preserve the parent order when layouting the Log graph. This may result in \
				additional connector intersections."""
) BooleanProp {
}
