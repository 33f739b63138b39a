/*
 * Declares the boolean property log.graph.trace.rowSizes, default false; true logs the sizes the log graph's rows are given.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescB;

class TraceRowSizesProp extends com.miratra.q.core.prop.@QPropDescB(
		key = "log.graph.trace.rowSizes",
		def = false,
		needsRestart = false,
		desc = "Set this system property to `true` to log the sizes NorteRex gives the rows of the log graph."
) BooleanProp {
}
