package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One run of a conversation as its output view shows it: {@code key} is the run's prompt number (1 for the first),
 * {@code entries} its transcript; {@code isOmittedOutput} tells that intermediate output was left out. The agent, the
 * working tree and directory are known where the run has a preparation entry.
 */
record ConversationRun(int key, @Nullable Identified agent, @NotNull AgentRunStatus status, @NotNull List<TranscriptEntry> entries,
                       boolean isOmittedOutput, long elapsedMillis, @Nullable Path workingTree, @Nullable Path workingDirectory,
                       @Nullable Path localSessionArea, @NotNull RunLaunchConfig launchConfig, @Nullable String finalText,
                       @NotNull List<String> extraLines, @Nullable Integer exitCode, @Nullable String sessionId,
                       @Nullable RunUsage usage) {
}
