/*
 * Boolean setting, default true, applied without restart; AgentPendingDeletions reads it when
 * deleting conversation storage.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class AgentTimestampValidationProp
  extends @QPropDescB(
    key = "ai.agent.storage.validateTimestamps",
    def = true,
    needsRestart = false,
    desc = "If `true`, Agent storage cleanup validates per-file timestamps against recorded conversation update intervals before deleting."
  ) BooleanProp {
}
