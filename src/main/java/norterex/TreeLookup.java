package norterex;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the entry of a path in a tree, descending through its subtrees.
 */
final class TreeLookup {
    private TreeLookup() {
    }

    /**
     * The entry at {@code path} below the tree {@code treeId} (whose own path is {@code base}), or null if
     * there is none. With {@code ignoreCase} names match regardless of case; the entry has the real name.
     * A lenient lookup returns null for missing or damaged subtrees instead of failing.
     */
    @Nullable
    static TreeEntry lookup(@NotNull RelativePath path, @NotNull RelativePath base, boolean ignoreCase, boolean lenient,
                            @NotNull CommitId treeId, @NotNull TreeLookupOptions options, @NotNull ObjectStore store)
    throws CorruptObjectException, MissingObjectException {
        if (path.isRoot()) {
            return new TreeEntry(base, treeId, FileModeType.TREE);
        }
        RelativePath first = path.getFirstSegment();
        String name = first.getPath();
        MutableObjectBlob tree;
        try {
            tree = store.load(treeId, ObjectType.tree);
        } catch (MissingObjectException | CorruptObjectException e) {
            if (lenient) {
                return null;
            }
            throw e;
        }
        TreeCursor cursor = new TreeCursor(options.depth, options.labels);
        cursor.pushTree(tree);
        while (cursor.hasEntry()) {
            String entryName = new String(cursor.getRawPath(), StandardCharsets.UTF_8);
            if (ignoreCase ? !entryName.equalsIgnoreCase(name) : !entryName.equals(name)) {
                continue;
            }
            RelativePath entryPath = base.resolve(entryName);
            RelativePath rest = path.relativize(first);
            CommitId id = cursor.getObjectId();
            if (rest.isRoot()) {
                return new TreeEntry(entryPath, id, cursor.getType());
            }
            if (cursor.isTreeEntry()) {
                return lookup(rest, entryPath, ignoreCase, lenient, id, options, store);
            }
        }
        return null;
    }
}
