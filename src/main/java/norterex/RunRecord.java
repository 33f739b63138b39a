package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One stored run of an Agent conversation, as its {@code runs/<run id>.json} holds it. */
record RunRecord(@NotNull String runId, @NotNull String prompt, @Nullable String model, long startedAt,
                 @Nullable Path workingDirectory, @NotNull Identified agentType, @Nullable String sandboxMode, long finishedAt,
                 @Nullable String approvalPolicy, @Nullable String sessionId, @Nullable String threadId,
                 @NotNull AgentRunStatus status, @Nullable Integer exitCode, @Nullable String errorMessage,
                 @NotNull List<String> attachments, @Nullable String reasoningEffort) {
}
