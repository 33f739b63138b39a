package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The summary of a stored Agent conversation, as its {@code conversation.json} holds it. */
record AgentRecord(@NotNull String conversationId, @Nullable Path repositoryPath, @Nullable String title, long createdAt,
                   long updatedAt, @NotNull String agentName, @Nullable String model, @Nullable String branch,
                   @Nullable String lastPrompt, @NotNull AgentRunStatus status, @Nullable String lastError) {
}
