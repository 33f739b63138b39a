/*
 * Keeps a tree of WatchNode objects that mirrors path ancestry, indexed by path and by WatchKey,
 * so a key maps back to its directory and a directory to its key and watch count. register creates
 * any missing ancestors. release decrements counts across a subtree and returns keys whose count
 * reached zero, while removeSubtree drops a whole subtree and returns all its keys. After
 * removals, nodes left with no key, count or children are pruned upward. The registry only hands
 * detached keys back; it does not cancel them.
 */
package norterex;

import java.nio.file.Path;
import java.nio.file.WatchKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class WatchRegistry {
    /**
     * Every node in the tree, including key-less ancestors created only to link a registered path
     * to the root.
     */
    private final Map nodesByPath = new HashMap();
    /**
     * Only nodes that currently own a key, so getAllNodes skips pure ancestors.
     */
    private final Map nodesByKey = new HashMap();

    @Nullable
    public Path getPath(@NotNull WatchKey key) {
        if (key == null) {
            throwNullError(0);
        }

        WatchNode node = (WatchNode)this.nodesByKey.get(key);
        return node != null ? node.path : null;
    }

    @Nullable
    public WatchKey getKey(@NotNull Path path) {
        if (path == null) {
            throwNullError(1);
        }

        WatchNode node = (WatchNode)this.nodesByPath.get(path);
        return node != null ? node.key : null;
    }

    public int getWatchCount(@NotNull Path path) {
        if (path == null) {
            throwNullError(2);
        }

        WatchNode node = (WatchNode)this.nodesByPath.get(path);
        return node != null ? node.watchCount : 0;
    }

    /**
     * The given count replaces the node's count rather than adding to it, e.g. registering a path
     * with 2 and then with 1 leaves 1.
     */
    public void register(@NotNull Path path, @NotNull WatchKey key, int watchCount) {
        if (path == null) {
            throwNullError(3);
        }

        if (key == null) {
            throwNullError(4);
        }

        WatchNode node = this.getOrCreateNode(path);
        WatchNode existingForKey = (WatchNode)this.nodesByKey.get(key);
        // A key moved to another path strips the old node of its key and count, and prunes that
        // node if this leaves it empty.
        if (existingForKey != null && existingForKey != node) {
            existingForKey.key = null;
            existingForKey.watchCount = 0;
            this.pruneEmpty(existingForKey);
        }

        // Unindexes a different key that the node held before; that old key is not returned to the
        // caller.
        if (node.key != null && node.key != key) {
            this.nodesByKey.remove(node.key);
        }

        node.key = key;
        node.watchCount = watchCount;
        this.nodesByKey.put(key, node);
    }

    @NotNull
    public List release(@NotNull Path path) {
        if (path == null) {
            throwNullError(5);
        }

        WatchNode node = (WatchNode)this.nodesByPath.get(path);
        if (node == null) {
            List empty = Collections.emptyList();
            if (empty == null) {
                throwNullError(6);
            }

            return empty;
        } else {
            ArrayList removed = new ArrayList();
            this.releaseRecursive(node, removed);
            if (removed == null) {
                throwNullError(7);
            }

            return removed;
        }
    }

    @NotNull
    public List removeSubtree(@NotNull Path path) {
        if (path == null) {
            throwNullError(8);
        }

        WatchNode node = (WatchNode)this.nodesByPath.get(path);
        if (node == null) {
            List empty = Collections.emptyList();
            if (empty == null) {
                throwNullError(9);
            }

            return empty;
        } else {
            WatchNode parent = node.parent;
            if (parent != null) {
                // Unlinked first so the parent no longer lists the subtree; pruning the parent
                // afterwards can then find it empty and walk further up.
                parent.children.remove(node.path);
            }

            ArrayList keys = new ArrayList();
            this.removeRecursive(node, keys);
            if (parent != null) {
                this.pruneEmpty(parent);
            }

            if (keys == null) {
                throwNullError(10);
            }

            return keys;
        }
    }

    @Nullable
    public WatchKey unregisterKey(@NotNull WatchKey key) {
        if (key == null) {
            throwNullError(11);
        }

        WatchNode node = (WatchNode)this.nodesByKey.get(key);
        // Detaching zeroes the count and prunes the node, so the path disappears unless it still
        // has children; unknown keys give null.
        return node != null ? this.detachKey(node) : null;
    }

    @NotNull
    public Collection getAllNodes() {
        // A snapshot copy, so callers may keep it while the registry changes.
        return new ArrayList(this.nodesByKey.values());
    }

    private void releaseRecursive(@NotNull WatchNode node, @NotNull List removed) {
        if (node == null) {
            throwNullError(12);
        }

        if (removed == null) {
            throwNullError(13);
        }

        // Copied because pruning and detaching inside the recursion remove entries from this
        // children map.
        Iterator iterator = (new ArrayList(node.children.values())).iterator();

        while(iterator.hasNext()) {
            WatchNode child = (WatchNode)iterator.next();
            this.releaseRecursive(child, removed);
        }

        // A node already at zero, such as an ancestor that never had a key, is not decremented and
        // is only offered to pruneEmpty.
        if (node.watchCount <= 0) {
            this.pruneEmpty(node);
        } else {
            --node.watchCount;
            // Only the step down to 0 detaches the key, e.g. a count of 3 needs three releases
            // before its key is returned.
            if (node.watchCount <= 0) {
                if (NioFileMonitor.LOG.isDebugEnabled()) {
                    NioFileMonitor.LOG.debug("Removing watch for " + node.path);
                }

                WatchKey existingKey = this.detachKey(node);
                if (existingKey != null) {
                    removed.add(existingKey);
                }
            }

        }
    }

    private void removeRecursive(@NotNull WatchNode node, @NotNull List removed) {
        if (node == null) {
            throwNullError(14);
        }

        if (removed == null) {
            throwNullError(15);
        }

        Iterator iterator = (new ArrayList(node.children.values())).iterator();

        while(iterator.hasNext()) {
            WatchNode child = (WatchNode)iterator.next();
            this.removeRecursive(child, removed);
        }

        // Counts are ignored here: each node leaves nodesByPath and, if keyed, nodesByKey, with
        // every such key added to removed and the parent link cleared.
        node.children.clear();
        this.nodesByPath.remove(node.path);
        if (node.key != null) {
            if (NioFileMonitor.LOG.isDebugEnabled()) {
                NioFileMonitor.LOG.debug("Removing watch for " + node.path);
            }

            this.nodesByKey.remove(node.key);
            removed.add(node.key);
            node.key = null;
        }

        node.watchCount = 0;
        node.parent = null;
    }

    @Nullable
    private WatchKey detachKey(@NotNull WatchNode node) {
        if (node == null) {
            throwNullError(16);
        }

        WatchKey existing = node.key;
        if (existing != null) {
            this.nodesByKey.remove(existing);
            node.key = null;
        }

        // Zeroed even without a key, so pruneEmpty can drop the node if it also has no children.
        node.watchCount = 0;
        this.pruneEmpty(node);
        return existing;
    }

    // Walks up from the given node and drops every node that no longer holds a key, a count or children.
    private void pruneEmpty(@NotNull WatchNode start) {
        if (start == null) {
            throwNullError(17);
        }

        WatchNode parent;
        for(WatchNode current = start; current != null && current.key == null && current.watchCount <= 0 && current.children.isEmpty(); current = parent) {
            this.nodesByPath.remove(current.path);
            parent = current.parent;
            if (parent != null) {
                // Removing the child can leave the parent empty, which the loop condition checks
                // on the next pass.
                parent.children.remove(current.path);
            }

            current.parent = null;
        }

    }

    @NotNull
    private WatchNode getOrCreateNode(@NotNull Path path) {
        if (path == null) {
            throwNullError(18);
        }

        WatchNode existing = (WatchNode)this.nodesByPath.get(path);
        if (existing != null) {
            if (existing == null) {
                throwNullError(19);
            }

            return existing;
        } else {
            // Ancestors are created first, recursing until getParent returns null, so every node's
            // parent is already in nodesByPath; e.g. an empty registry given /a/b creates /, then
            // /a, then /a/b.
            Path parentPath = path.getParent();
            WatchNode parent = parentPath != null ? this.getOrCreateNode(parentPath) : null;
            WatchNode node = new WatchNode(path, parent);
            this.nodesByPath.put(path, node);
            if (parent != null) {
                parent.children.put(path, node);
            }

            if (node == null) {
                throwNullError(20);
            }

            return node;
        }
    }

    /**
     * Indexes 6, 7, 9, 10, 19 and 20 raise IllegalStateException about a null return; all others
     * raise IllegalArgumentException, naming argument 1 for indexes 4, 13 and 15 and argument 0
     * otherwise.
     */
    private static void throwNullError(int index) {
        String message;
        switch(index) {
            case 6:
            case 7:
            case 9:
            case 10:
            case 19:
            case 20:
                message = "@NotNull method must not return null";
                break;
            default:
                message = "Argument %s for @NotNull parameter must not be null";
        }

        int argCount;
        switch(index) {
            case 6:
            case 7:
            case 9:
            case 10:
            case 19:
            case 20:
                argCount = 0;
                break;
            default:
                argCount = 1;
        }

        Object[] args = new Object[argCount];
        switch(index) {
            case 6:
            case 7:
            case 9:
            case 10:
            case 19:
            case 20:
                break;
            default:
                args[0] = "0";
                break;
            case 4:
            case 13:
            case 15:
                args[0] = "1";
        }

        String formatted = String.format(message, args);
        RuntimeException error;
        switch(index) {
            case 6:
            case 7:
            case 9:
            case 10:
            case 19:
            case 20:
                error = new IllegalStateException(formatted);
                break;
            default:
                error = new IllegalArgumentException(formatted);
        }

        throw error;
    }
}
