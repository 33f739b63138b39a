package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The selected files of the commit-files pane, and whether the pane had the focus. */
public final class FilesSelection {
    private final @NotNull List<CommitFile> selected;
    private final boolean focused;

    public FilesSelection(@NotNull List<CommitFile> selected, boolean focused) {
        this.selected = List.copyOf(selected);
        this.focused = focused;
    }

    public @NotNull List<CommitFile> getSelected() {
        return selected;
    }
}
