package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The overlap engine of a repository: the change-set identity of a commit, and how its changes overlap those of other
 * commits (a {@link ChangeResult} with the {@link MergeStatus}, the shared and the potentially conflicting files;
 * PENDING while it is still being computed).
 */
interface OverlapSource {
    /** The identity of the commit's change set; null while it is not known. */
    @Nullable
    Identifier identifierOf(@NotNull CommitId commit);

    @NotNull
    ChangeResult computeOverlap(@NotNull Identifier commit, @NotNull io.vavr.collection.List<Identifier> others);
}
