/*
 * Holds one stored conversation's summary fields plus whether it is running, and exposes four of
 * them under the names the conversation list reads.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One stored conversation in the conversation list. */
record AgentOverview(@NotNull String conversationId, @Nullable Path repositoryPath, @Nullable String title, long createdAt,
                     long updatedAt, @NotNull String agentName, @Nullable String model, @Nullable String branch,
                     @Nullable String lastPrompt, @NotNull AgentRunStatus status, @Nullable String lastError, boolean running) {
    @NotNull String getId() {
        return conversationId;
    }

    @Nullable String getTitle() {
        return title;
    }

    /**
     * The list's timestamp is the time of the last update, not the creation time.
     */
    long getTimestamp() {
        return updatedAt;
    }

    /**
     * The summary is the last prompt, so it is null whenever no prompt was stored.
     */
    @Nullable String getSummary() {
        return lastPrompt;
    }
}
