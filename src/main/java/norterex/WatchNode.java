/*
 * Node of the path tree that WatchRegistry builds: it holds its path, a link to its parent, child
 * nodes keyed by their paths, the WatchKey registered for the path if any, and a watch count.
 */
package norterex;

import java.nio.file.Path;
import java.nio.file.WatchKey;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class WatchNode {
    final Path path;
    final Map children;
    @Nullable
    WatchNode parent;
    @Nullable
    WatchKey key;
    /**
     * Zero or less, with no key and no children, lets WatchRegistry prune the node.
     */
    int watchCount;

    WatchNode(@NotNull Path path, @Nullable WatchNode parent) {
        if (path == null) {
            throwNullError(0);
        }

        this.children = new HashMap();
        this.path = path;
        this.parent = parent;
    }

    private static void throwNullError(int index) {
        String message = String.format("Argument %s for @NotNull parameter must not be null", "0");
        throw new IllegalArgumentException(message);
    }
}
