/*
 * Walks one tree depth-first from rootId with a single TreeCursor and hands each non-tree entry's
 * raw path, object ID and type to the consumer. A tree entry loads its subtree and pushes it onto
 * the cursor. A level without more entries is popped, and the walk ends when the cursor is empty.
 * depth goes to the TreeCursor constructor.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class TreeWalkTask
implements TreeSource {
    private final ObjectStore objectStore;
    private final int depth;
    private final CommitId rootId;
    @NotNull
    private final CommitLabels settings;
    private final AccessGuard repo;

    TreeWalkTask(@NotNull CommitId rootId, @NotNull ObjectStore objectStore, int depth, @NotNull CommitLabels settings, AccessGuard repo) {
        this.rootId = rootId;
        this.objectStore = objectStore;
        this.depth = depth;
        this.settings = settings;
        this.repo = repo;
    }

    @Override
    public void walk(@NotNull EntryConsumer consumer) throws RepositoryException {
        // The access guard runs before the root is loaded.
        this.repo.run();
        TreeCursor cursor = new TreeCursor(this.depth, this.settings);
        MutableObjectBlob root = this.objectStore.load(this.rootId, ObjectType.tree);
        cursor.pushTree(root);
        while (!cursor.isEmpty()) {
            while (cursor.hasEntry()) {
                CommitId sha = cursor.getObjectId();
                if (cursor.isTreeEntry()) {
                    CommitId id = Check.notNull(sha);
                    root = this.objectStore.load(id, ObjectType.tree);
                    cursor.pushTree(root);
                    // Continuing re-enters the inner loop on the entries of the subtree just
                    // pushed.
                    continue;
                }
                consumer.accept(cursor.getRawPath(), sha, cursor.getType());
            }
            cursor.pop();
        }
    }
}
