package norterex;

import org.jetbrains.annotations.NotNull;

/** A stash in the refs tree. */
final class StashNode extends LabelNode {
    final @NotNull StashItem stash;

    StashNode(@NotNull StashItem stash, int depth) {
        super(stash.toString(), depth);
        this.stash = stash;
    }
}
