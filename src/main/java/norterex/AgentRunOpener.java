/*
 * Opens an Agent run and passes its handler to the implementation.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface AgentRunOpener {
  void openRun(@NotNull AgentRunHandler handler);
}
