/*
 * Declares a boolean property, default true, no restart needed, that decides whether Log or
 * Journal draws the HEAD commit in bold.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class LogGraphHeadCommitBoldProp extends @QPropDescB(key = "log.graph.draw.headCommitBold",
		def = true,
		needsRestart = false,
		alternates = "log.graph.showHeadCommitBold",
		desc = """
				Defines whether in Log or Journal the HEAD commit is shown in bold."""
) BooleanProp {
}
