package norterex;

import org.jetbrains.annotations.Nullable;

/** The commit the agent branch of a continued conversation starts at if it has to be made again, or null. */
final class ResolvedPlan {
    private final @Nullable CommitId target;

    ResolvedPlan(@Nullable CommitId target) {
        this.target = target;
    }

    @Nullable CommitId getTargets() {
        return target;
    }
}
