/*
 * Replays a finished, stored conversation: attach gives the listener the conversation and its
 * loaded result at once, on the caller's thread, each time it is called.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** Opens a stored Agent process: the listener gets its loaded data. */
final class StoredProcessHandler implements AgentRunHandler {
    private final @NotNull ConversationRef conversation;
    private final @NotNull ConversationResult result;

    StoredProcessHandler(@NotNull ConversationRef conversation, @NotNull ConversationResult result) {
        this.conversation = conversation;
        this.result = result;
    }

    @Override
    public void attach(@NotNull AgentSessionListener listener) {
        listener.onConversationResult(conversation, result);
    }
}
