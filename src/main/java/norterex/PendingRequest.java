/*
 * Holds one conversation load that does not change after construction: a request id, the content
 * state it will show, and the turn to select by its id and an optional label.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A conversation load in progress: what it will show and the turn to select. */
final class PendingRequest {
    private final long id;
    private final @NotNull ContentState state;
    private final long turnId;
    /**
     * May be null; the turn is still chosen by its id.
     */
    private final @Nullable String turnLabel;

    PendingRequest(long id, @NotNull ContentState state, long turnId, @Nullable String turnLabel) {
        this.id = id;
        this.state = state;
        this.turnId = turnId;
        this.turnLabel = turnLabel;
    }

    @NotNull ContentState getState() {
        return state;
    }

    long getTurnId() {
        return turnId;
    }

    @Nullable String getTurnLabel() {
        return turnLabel;
    }
}
