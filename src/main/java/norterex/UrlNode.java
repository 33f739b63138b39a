package norterex;

import org.jetbrains.annotations.NotNull;

/** A remote repository in the refs tree, heading its remote branches; its URL is the tooltip. */
final class UrlNode extends RefTreeNode {
    final @NotNull Remote remote;

    UrlNode(@NotNull Remote remote, int depth) {
        super(depth);
        this.remote = remote;
    }

    @Override
    public String toString() {
        return "remote " + remote.getName();
    }
}
