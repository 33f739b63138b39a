package norterex;

import org.jetbrains.annotations.NotNull;

/** The branch a branch was started from (its row says "based on ..."). */
public record MergeBase(@NotNull BranchRef2 ref) {
    @NotNull
    public BranchRef2 getRef() {
        return ref;
    }
}
