/*
 * Declares a string property, default auto, no restart needed, that chooses whether commits read
 * for Log graph filtering are cached: auto decides by repository size, while always and never
 * force the choice; an older key is registered as alternate.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescS;
import com.miratra.q.core.prop.StringProperty;

class LogGraphCommitCacheProp extends @QPropDescS(key = "log.graph.filter.commitCache",
		def = "auto",
		needsRestart = false,
		alternates = "log.graph.filterCommitCache",
		desc = """
				When filtering commits in the Log graph, it's usually necessary to read all commits from \
				the repository. For most small and medium-sized repositories, it's fine to cache these commits \
				for subsequent filtering to perform much faster. For large repositories, filtering these commits \
				might require too much memory. \
				By default, NorteRex will decide whether to cache or not based on the repository size (`auto`). \
				To force caching commits always, set to `always`, to never cache commits set to `never`."""
) StringProperty {
}
