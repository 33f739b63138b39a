/*
 * Boolean setting, off by default and applied without a restart, choosing which final commit the
 * Log graph selects on refresh.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class BranchHighlightProperty extends @QPropDescB(
        key = "log.graph.selection.preferFirstFinalCommit", def = false, needsRestart = false,
        desc = "Set to `true` to select the first final commit instead of a kept final commit when the Log graph is refreshed."
) BooleanProp {
}
