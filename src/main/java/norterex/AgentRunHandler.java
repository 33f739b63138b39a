/*
 * Lets an Agent run accept a session listener for its updates.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface AgentRunHandler {
  void attach(@NotNull AgentSessionListener listener);
}
