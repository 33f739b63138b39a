package norterex;

import org.jetbrains.annotations.NotNull;

/** What the conflict solver does with its conflicted file once resolved: mark it resolved, or hand it to an external solver. */
interface ConflictActions {
    void markResolved(boolean isDeleted, @NotNull Runnable onMarked, @NotNull ErrorReporter callback);

    void openExternalSolver(@NotNull ErrorReporter callback);
}
