package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A path log item's range: the item's repository and the parent path it is compared to.
 */
final class CommitRangeImpl implements CommitRange {
    @NotNull
    private final ConversationRef tree;
    @NotNull
    private final RelativePath parent;

    CommitRangeImpl(@NotNull ConversationRef tree, @NotNull RelativePath parent) {
        this.tree = tree;
        this.parent = parent;
    }
}
