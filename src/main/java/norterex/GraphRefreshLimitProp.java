/*
 * Integer preference with default 100000, changeable without restart and listed with one alternate
 * key, bounding how many commits the Log graph refreshes.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescI;

class GraphRefreshLimitProp extends com.miratra.q.core.prop.@QPropDescI(
        key = "log.graph.refresh.commitLimit",
        needsRestart = false,
        def = 100000,
        desc = "The maximum number of commits which will be refresh in the Log graph (for performance reasons).",
        alternates = "log.graph.refreshCommitLimit"
) PropDescBase {

}
