package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The state of a move detection: the moves found so far, the removed and added changes still
 * unmatched, and the modified blocks not yet known to be moves.
 */
record DiffResult(@NotNull List<ChangePair> pairs, @NotNull List<ChangePair> relatedPairs, @NotNull ChangeList leftChanges,
                  @NotNull ChangeList rightChanges, @NotNull List<PendingPair> pendingPairs) {

    @NotNull
    ChangeList getLeft() {
        return leftChanges;
    }

    @NotNull
    ChangeList getRight() {
        return rightChanges;
    }

    @NotNull
    ChangeList getLeftChanges() {
        return leftChanges;
    }

    @NotNull
    ChangeList getRightChanges() {
        return rightChanges;
    }

    @NotNull
    List<PendingPair> getPendingPairs() {
        return pendingPairs;
    }

    /** Adds the moves and replaces the unmatched changes. */
    @NotNull
    DiffResult withMatches(@NotNull List<ChangePair> matches, @NotNull ChangeList left, @NotNull ChangeList right) {
        List<ChangePair> all = new ArrayList<>(pairs);
        all.addAll(matches);
        return new DiffResult(all, relatedPairs, left, right, pendingPairs);
    }

    @NotNull
    DiffResult withRemaining(@NotNull List<ChangePair> moved, @NotNull ChangeList left, @NotNull ChangeList right) {
        return withMatches(moved, left, right);
    }

    /** Replaces the unmatched changes and the pending blocks. */
    @NotNull
    DiffResult withChanges(@NotNull ChangeList left, @NotNull ChangeList right, @NotNull List<PendingPair> pending) {
        return new DiffResult(pairs, relatedPairs, left, right, pending);
    }
}
