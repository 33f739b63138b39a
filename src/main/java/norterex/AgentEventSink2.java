/*
 * Receives an Agent run's results, text output and a completion signal.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface AgentEventSink2 {
  void onEvent(@NotNull AgentResult event);

  void onText(@NotNull String text);

  void onComplete();
}
