package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A rebase, cherry-pick or revert in progress, with the ref naming the commit it stopped at.
 */
final class OperationState {
    @NotNull
    private final BranchRef2 target;

    /**
     * Null when no such operation is in progress; a merge in progress is known by its merge heads.
     */
    @Nullable
    static OperationState of(@NotNull Repository6 repository) {
        RebaseStateType type = repository.getInProgressState();
        if (type == null) {
            return null;
        }
        return switch (type) {
            case REBASING_REBASING, REBASING_INTERACTIVE, REBASING_MERGE -> new OperationState(BranchRef2.of("REBASE_HEAD"));
            case CHERRY_PICKING, CHERRY_PICKING_COMMITTED -> new OperationState(BranchRef2.of("CHERRY_PICK_HEAD"));
            case REVERTING, REVERTING_COMMITTED -> new OperationState(BranchRef2.of("REVERT_HEAD"));
            default -> null;
        };
    }

    private OperationState(@NotNull BranchRef2 target) {
        this.target = target;
    }

    @NotNull
    BranchRef2 getTarget() {
        return target;
    }
}
