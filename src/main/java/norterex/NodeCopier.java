package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Copies a node without its links; the flag tells whether the copy is still dirty.
 */
interface NodeCopier {
    @NotNull
    CommitEntry copy(@NotNull CommitEntry node, boolean dirty);
}
