package norterex;

import org.jetbrains.annotations.NotNull;

/** A heading of the refs tree that is no ref: the local branches, the tags, a folder of branches. */
class LocalGroupNode extends RefTreeNode {
    final @NotNull String name;

    LocalGroupNode(@NotNull String name, int depth) {
        super(depth);
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
