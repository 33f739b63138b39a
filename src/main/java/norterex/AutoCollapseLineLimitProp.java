/*
 * Declares the output line limit, 10 by default, beyond which the active agent section
 * auto-collapses; 0 disables it.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class AutoCollapseLineLimitProp extends @QPropDescI(
        key = "ai.agent.output.autoCollapseLineLimit",
        def = 10,
        desc = "If the currently active Agent output section grows beyond this number of lines, it will be auto-collapsed. Set to `0` to disable the limit."
) PropDescBase {
}
