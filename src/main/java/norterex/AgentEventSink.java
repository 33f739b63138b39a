/*
 * Callback interface receiving an agent result as a status, and plain text messages.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface AgentEventSink {
  void onStatus(@NotNull AgentResult status);

  void onMessage(@NotNull String message);
}
