package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A live run as the conversation view shows it: the conversation id, the agent's resumable session id (if it has one),
 * what it was started with and how it stands.
 */
public record SnapshotRef(@NotNull String sessionId, @Nullable String conversationId, @NotNull String agentId,
                          @NotNull String prompt, @NotNull EditRequest options, long startedAt, long finishedAt,
                          boolean running, boolean succeeded, boolean failed) {
    static @NotNull SnapshotRef of(@NotNull AgentRunRecord record) {
        AgentRunStatus status = record.getStatus();
        return new SnapshotRef(record.getConversationId(), record.getSessionId(), record.getAgent().getId(),
                               record.getPrompt(), record.getOptions(), record.getStartTime(), record.getEndTime(),
                               status.isRunning(), status == AgentRunStatus.COMPLETED, status == AgentRunStatus.FAILED);
    }
}
