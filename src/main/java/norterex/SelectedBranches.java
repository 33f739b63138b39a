package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The branches a branch pane shows, in its order. */
public final class SelectedBranches {
    private final @NotNull List<RefItem> branches;

    private SelectedBranches(@NotNull List<RefItem> branches) {
        this.branches = branches;
    }

    public static @NotNull SelectedBranches of(@NotNull List<RefItem> branches) {
        return new SelectedBranches(List.copyOf(branches));
    }
}
