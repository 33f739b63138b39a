/*
 * Receives Agent run updates and conversation results for a conversation reference.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface AgentSessionListener {
  void onRunUpdated(@NotNull AgentRun run);

  void onConversationResult(
    @NotNull ConversationRef conversationRef,
    @NotNull ConversationResult conversationResult
  );
}
