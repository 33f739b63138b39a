package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The stashes selected in the stashes view. */
public final class StashSelection {
    public static final StashSelection EMPTY = new StashSelection(List.of());

    private final @NotNull List<StashItem> stashes;

    public StashSelection(@NotNull List<StashItem> stashes) {
        this.stashes = List.copyOf(stashes);
    }

    /** The selected stash, or null when none is selected. */
    public @Nullable StashItem getSelectedStash() {
        return stashes.isEmpty() ? null : stashes.getFirst();
    }
}
