package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A stored Agent conversation as loaded for display: its latest run and the transcript of its recent runs. */
record Conversation(@NotNull String conversationId, @NotNull String runId, @NotNull String prompt, @Nullable String title,
                    @Nullable String model, @Nullable String reasoningEffort, long startedAt, @Nullable Path workingDirectory,
                    @NotNull Identified agentType, @Nullable String sandboxMode, long finishedAt, @Nullable String approvalPolicy,
                    @Nullable String sessionId, @Nullable String threadId, @NotNull AgentRunStatus status, @Nullable Integer exitCode,
                    @Nullable String errorMessage, @NotNull Transcript transcript) {
}
