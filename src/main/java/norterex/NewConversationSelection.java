/*
 * Builds conversation-list entries from a live run or from a stored overview, mapping each
 * source's status into a display status; run-built entries get stored false and overview-built
 * ones get stored true. selection() turns any entry into a selection by its id.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A conversation in the conversation list: live (from its run) or stored (from its overview). */
public record NewConversationSelection(@NotNull String id, @Nullable String title, long timestamp, @Nullable String summary,
                                       @NotNull AgentRunDisplayStatus status, boolean unread, boolean stored) implements ConversationSelector {
    static @NotNull NewConversationSelection fromRun(@NotNull AgentRunRecord run, @Nullable String title, long timestamp,
                                                     @Nullable String summary, boolean unread) {
        AgentRunDisplayStatus status = switch (run.getStatus()) {
            case RUNNING -> AgentRunDisplayStatus.RUNNING;
            case COMPLETED -> AgentRunDisplayStatus.COMPLETED;
            case FAILED -> AgentRunDisplayStatus.FAILED;
            case CANCELLED -> AgentRunDisplayStatus.CANCELLED;
        };
        // The entry's time is the later of the given timestamp and the run's start, so a given 100
        // with a start of 250 gives 250. A null summary falls back to the run's prompt.
        return new NewConversationSelection(run.getConversationId(), title, Math.max(timestamp, run.getStartTime()),
                                            summary != null ? summary : run.getPrompt(), status, unread, false);
    }

    /** A stored conversation with no live run; one stored as running was interrupted. */
    static @NotNull NewConversationSelection fromOverview(@NotNull AgentOverview overview, boolean unread) {
        AgentRunDisplayStatus status = switch (overview.status()) {
            // This is the only status whose name changes between the stored value and the display
            // value; the other three map to the same name.
            case RUNNING -> AgentRunDisplayStatus.STALE;
            case COMPLETED -> AgentRunDisplayStatus.COMPLETED;
            case FAILED -> AgentRunDisplayStatus.FAILED;
            case CANCELLED -> AgentRunDisplayStatus.CANCELLED;
        };
        return new NewConversationSelection(overview.getId(), overview.getTitle(), overview.getTimestamp(), overview.getSummary(),
                                            status, unread, true);
    }

    public @NotNull String getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public @NotNull AgentRunDisplayStatus getStatus() {
        return status;
    }

    @Override
    public @NotNull ConversationSelection selection() {
        // Every entry, whether live or stored, selects as the SESSION kind under the same id.
        return new ConversationSelection(ConversationSelectionKind.SESSION, id);
    }
}
