/*
 * Declares an integer property, default 1000, no restart needed, that caps the commits loaded when
 * filtering the Log graph; an older key is registered as alternate.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class LogGraphMaxCommitsProp extends @QPropDescI(key = "log.graph.filter.maxCommits",
		def = 1000,
		needsRestart = false,
		alternates = "log.graph.maxFilteredCommits",
		desc = """
				The maximum number of commits to load when filtering. Too high values risk an \
				out-of-memory-error."""
) PropDescBase {
}
