/*
 * Declares the prompt-history limit setting entirely through annotation metadata on PropDescBase:
 * allowed range 1 to 100, default 10, and a change takes effect without a restart.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class PromptHistoryMaxCountSetting extends @QPropDescI(key = "ai.agent.promptHistory.maxCount",
                                                       min = 1,
                                                       max = 100,
                                                       def = 10,
                                                       needsRestart = false,
                                                       desc = "The maximum number of prompts remembered for each repository and Agent backend.") PropDescBase {
}
