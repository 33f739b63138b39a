/*
 * Boolean setting, false by default and applied without restart, that makes CodexAgent skip
 * sandbox arguments and reserved-option validation.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class DisableSandboxingProp extends @QPropDescB(
key = "ai.agent.codex.disableSandboxing",
def = false,
needsRestart = false,
desc = "Set to `true` to disable Codex sandboxing entirely. The sandboxing setting from AI YAML and sandboxing-related argument validation will be ignored."
) BooleanProp {
}
