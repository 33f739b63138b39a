/*
 * Single-method callback invoked with each non-null AgentEvent2 passed to onEvent.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface AgentEventListener {
    void onEvent(@NotNull AgentEvent2 event);
}
