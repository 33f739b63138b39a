package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A stored conversation as the conversation view shows it: its id, the agent's resumable session id and its last run. */
public record StoredRef(@NotNull String sessionId, @Nullable String conversationId, @NotNull String agentId,
                        @NotNull String prompt, @NotNull EditRequest options, long startedAt, long finishedAt) {
    static @NotNull StoredRef of(@NotNull ConversationResult result) {
        Conversation conversation = result.conversation();
        return new StoredRef(conversation.conversationId(), conversation.sessionId(), conversation.agentType().getId(),
                             conversation.prompt(), new EditRequest(conversation.model(), conversation.reasoningEffort(), null, null),
                             conversation.startedAt(), conversation.finishedAt());
    }
}
