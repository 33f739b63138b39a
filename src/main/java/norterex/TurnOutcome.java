package norterex;

import org.jetbrains.annotations.Nullable;

/** How waiting for a Codex turn ended: the process exited, the run was cancelled, or the turn completed. */
final class TurnOutcome {
    private final @Nullable OutputChunk result;
    private final boolean cancelled;

    TurnOutcome(@Nullable OutputChunk result, boolean cancelled) {
        this.result = result;
        this.cancelled = cancelled;
    }

    @Nullable OutputChunk getResult() {
        return result;
    }

    boolean wasCancelled() {
        return cancelled;
    }
}
