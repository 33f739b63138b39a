package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A run as a transcript shows it: what it was started with, how it ended, and the agent that reads its output. */
record RunSnapshot(@NotNull String runId, @NotNull RunMeta meta, long startedAt, @Nullable Path conversationDir,
                   @Nullable Path workingDirectory, @NotNull Identified agentType, long finishedAt, @NotNull AgentRunStatus status,
                   @Nullable Integer exitCode, @Nullable String errorMessage, @NotNull AgentRegistry registry, boolean stored) {
}
