/*
 * Declares, through its annotation, a setting from 1 to 100 with a default of 10 that applies
 * without a restart.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class SteeringHistoryMaxCountProp
        extends @QPropDescI(key = "ai.agent.steeringHistory.maxCount", min = 1, max = 100, def = 10, needsRestart = false, desc = "The maximum number of recent steering prompts shown in the Prompts menu.") PropDescBase
{
}
