package norterex;

import org.jetbrains.annotations.NotNull;

/** A file or folder selected in a files pane. */
public final class SelectedEntry {
    @NotNull
    private final TreeKey treeKey;

    public SelectedEntry(@NotNull TreeKey treeKey) {
        this.treeKey = treeKey;
    }

    @NotNull
    public TreeKey getTreeKey() {
        return treeKey;
    }
}
