/*
 * Declares a boolean property, default true, no restart needed: whether commits read for Log graph filtering may be cached.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class FilterCommitCacheBoolProp extends @QPropDescB(key = "log.graph.filter.cacheCommits",
		def = true,
		needsRestart = false,
		desc = "Set to `false` to never cache the commits read for filtering the Log graph."
) BooleanProp {
}
