package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The target commits of a conversation after a run. {@code unchanged} is set when the run left an agent branch
 * it may discard where it started.
 */
final class TargetSelection {
    private final boolean unchanged;
    private final @NotNull List<CommitId> target;

    TargetSelection(boolean unchanged, @NotNull List<CommitId> target) {
        this.unchanged = unchanged;
        this.target = List.copyOf(target);
    }

    static @NotNull TargetSelection unadvanced(@NotNull List<CommitId> targets) {
        return new TargetSelection(false, targets);
    }

    @NotNull List<CommitId> getTarget() {
        return target;
    }

    /** Whether these targets differ from the given ones. */
    boolean appliesTo(@NotNull List<CommitId> targets) {
        return !target.equals(targets);
    }

    /** Whether the agent branch and its worktree are to be removed. */
    boolean needsLaunch() {
        return unchanged;
    }
}
