package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The commit an annotation describes and the commit it is compared with. */
final class ResolvedItems {
    @NotNull
    final Object commit;
    @Nullable
    final Object parent;

    ResolvedItems(@NotNull Commit2 commit, @Nullable CommitId parent) {
        this.commit = commit;
        this.parent = parent;
    }
}
