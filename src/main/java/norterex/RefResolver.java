package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Resolves refs to the commits they point at now. */
interface RefResolver {
    /** The ref's commit, null if the ref no longer exists. */
    @Nullable
    CommitId resolve(@NotNull BranchRef2 ref);

    /** Resolves in the repository's store. */
    @NotNull
    static RefResolver of(@NotNull Repository6 repository) {
        return repository::resolveRevision;
    }
}
