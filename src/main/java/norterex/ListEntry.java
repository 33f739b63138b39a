package norterex;

import org.jetbrains.annotations.NotNull;

/** A file selected in a list of files (a commit's files). */
public final class ListEntry {
    @NotNull
    private final TreeKey treeKey;

    public ListEntry(@NotNull TreeKey treeKey) {
        this.treeKey = treeKey;
    }

    @NotNull
    public TreeKey getTreeKey() {
        return treeKey;
    }
}
