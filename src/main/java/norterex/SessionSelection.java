package norterex;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the agent output area shows ({@link OutputState}): nothing; a new conversation being composed with an agent
 * (the pending process: the agent, the agents to choose from and the branch its run works on); a stored conversation
 * while it loads (under a request id the load's callbacks must match), once loaded, or when it is unavailable (a
 * message and its detail); or a live conversation under its own id. The stored value is the conversation's detail
 * text as its list row has it.
 */
public record SessionSelection(@NotNull OutputState state, long requestId, @Nullable String sessionId, long timestamp,
                               @Nullable String stored, @Nullable ConversationResult result,
                               @Nullable Identified process, @NotNull List<Identified> processes,
                               @Nullable BranchRef2 action, @Nullable String message) implements ConversationSelector {
    private static final AtomicLong requestIds = new AtomicLong(1);
    private static final SessionSelection EMPTY =
            new SessionSelection(OutputState.EMPTY, 0, null, 0, null, null, null, List.of(), null, null);

    /** Nothing is shown. */
    static @NotNull SessionSelection of() {
        return EMPTY;
    }

    /** A new conversation with the agent, composed under the given id. */
    static @NotNull SessionSelection of(long id, @NotNull Identified process, @NotNull List<Identified> processes,
                                        @Nullable BranchRef2 action) {
        return new SessionSelection(OutputState.COMPOSE, id, null, 0, null, null, process, List.copyOf(processes), action, null);
    }

    /** A stored conversation to load; its load is answered under a new request id. */
    static @NotNull SessionSelection of(@NotNull String sessionId, long timestamp, @Nullable String stored) {
        return new SessionSelection(OutputState.LOADING_STORED, requestIds.getAndIncrement(), sessionId, timestamp, stored,
                                    null, null, List.of(), null, null);
    }

    /** A stored conversation, loaded. */
    static @NotNull SessionSelection of(@NotNull String sessionId, long timestamp, @NotNull ConversationResult result) {
        return new SessionSelection(OutputState.STORED, 0, sessionId, timestamp, null, result, null, List.of(), null, null);
    }

    /** A stored conversation that can't be shown: the message, and its detail. */
    static @NotNull SessionSelection of(@NotNull String sessionId, long timestamp, @NotNull String message,
                                        @Nullable String detail) {
        return new SessionSelection(OutputState.UNAVAILABLE, 0, sessionId, timestamp, detail, null, null, List.of(), null,
                                    message);
    }

    /** A live conversation, shown under the given id. */
    static @NotNull SessionSelection of(long id, @NotNull String sessionId, long timestamp, @Nullable String stored) {
        return new SessionSelection(OutputState.LIVE, id, sessionId, timestamp, stored, null, null, List.of(), null, null);
    }

    @NotNull OutputState getState() {
        return state;
    }

    long getRequestId() {
        return requestId;
    }

    @Nullable String getSessionId() {
        return sessionId;
    }

    long getTimestamp() {
        return timestamp;
    }

    @Nullable String getStored() {
        return stored;
    }

    @NotNull SessionSelection withStored(@Nullable String stored) {
        return new SessionSelection(state, requestId, sessionId, timestamp, stored, result, process, processes, action, message);
    }

    /** Whether this shows the conversation with that id and timestamp. */
    boolean matches(@NotNull String sessionId, long timestamp) {
        return sessionId.equals(this.sessionId) && this.timestamp == timestamp;
    }

    @Nullable Identified getProcess() {
        return process;
    }

    /** The title of the pending process's row: the agents to choose from, or the agent. */
    @Nullable String getProcessTitle() {
        if (process == null) {
            return null;
        }
        return processes.size() > 1 ? "New conversation (" + processes.size() + " agents)" : "New conversation with " + process.getId();
    }

    @Nullable BranchRef2 getAction() {
        return action;
    }

    @Override
    public @NotNull ConversationSelection selection() {
        return sessionId != null ? new ConversationSelection(ConversationSelectionKind.SESSION, sessionId) : ProcessItem.INSTANCE;
    }
}
