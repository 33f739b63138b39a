package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Where a branch selection action finds the branches it acts on in the shown tab; null: none there. */
public interface ActionHost {
    @Nullable
    BranchSelection getBranchSelection(@NotNull RepoEvent event);
}
