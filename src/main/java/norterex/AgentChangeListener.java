/*
 * Single-method callback that receives a non-null AgentEvent2 describing a change.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface AgentChangeListener {
    void handleChange(@NotNull AgentEvent2 action);
}
