package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A node made from a {@link NodeSource}; subclasses such as {@link FlaggedNode} add their own state.
 */
class NodeBase {
    @NotNull
    private final NodeSource source;

    NodeBase(@NotNull NodeSource source) {
        this.source = source;
    }
}
