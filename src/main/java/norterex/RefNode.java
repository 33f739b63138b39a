package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A ref in the refs tree, with the work tree a local branch is checked out in. */
final class RefNode extends RefTreeNode {
    final @NotNull RefItem item;
    final @Nullable WorktreeInfo localInfo;

    RefNode(@NotNull RefItem item, int depth) {
        super(depth);
        this.item = item;
        this.localInfo = CurrentBranchItem.findWorktree(item);
    }

    @Override
    public String toString() {
        return item.getRef().getName();
    }
}
