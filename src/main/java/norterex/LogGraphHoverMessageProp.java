/*
 * Declares a boolean property, default true, no restart needed; setting it to false stops the
 * hover effect on the message.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class LogGraphHoverMessageProp extends @QPropDescB(key = "log.graph.hover.message",
		def = true,
		needsRestart = false,
		desc = """
				Set to `false` to not draw the hover effect for the message.""") BooleanProp {
}
