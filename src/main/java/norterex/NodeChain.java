package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The chain of nodes a {@link NodeRegistry} starts for an entity key (the registry's "Chain"; the present {@link Chain}
 * is the bucket list of a Cursor, another thing).
 */
final class NodeChain {
    @NotNull
    private final Entity key;

    NodeChain(@NotNull Entity key) {
        this.key = key;
    }
}
