/*
 * Turns the log's filter text into a LogTextFilter and picks the graph layout. setFilter compiles
 * the text into a predicate. It remembers the text, the regex flag and an options snapshot so that
 * unchanged calls do nothing. It then builds the filter through updateFilter and notifies every
 * ChangeListener through fireChanged. Static helpers test a commit against a predicate by changed
 * file paths, file contents, blob diffs, line ranges or ref names, running tree walks and blob
 * reads through Repository6. The constructor registers the searchable fields on the FilterConfig
 * before any filter is set.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class AlwaysIncludeMergesSetting
	extends @QPropDescB(
		key = "log.graph.filter.alwaysIncludeContainingMerges",
		def = false,
		alternates = {"log.graph.topoFilter.alwaysIncludeContainingMerges"},
		desc = "Set to `true` to always include (at least) those merge commits by which a matching commit is reachable."
	) BooleanProp {
}
