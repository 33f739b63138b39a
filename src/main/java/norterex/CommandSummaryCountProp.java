/*
 * Declares how many recent command or tool invocations appear in agent output headers. The minimum
 * is 1 and the default 10, the limit applies before grouping, and changes take effect without a
 * restart.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class CommandSummaryCountProp extends @QPropDescI(
        key = "ai.agent.output.commandSummaryCount",
        def = 10,
        min = 1,
        needsRestart = false,
        desc = "Maximum number of recent command or tool invocations shown in Agent output headers, newest first. " +
               "Arguments are hidden, consecutive Git commands are grouped, and consecutive repetitions are compressed. " +
               "The limit applies before grouping."
) PropDescBase {
}
