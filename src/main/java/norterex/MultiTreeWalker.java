/*
 * Walks several trees in parallel, one TreeCursor per tree ID, and stops at each path where at
 * least one tree has a non-tree entry. Each advance call enters subtrees, picks the cursor whose
 * current path compares smallest as currentIndex, and marks in active which cursors sit on that
 * same path. The getters then report the entry per tree, giving MISSING or null for trees without
 * it. Every advance first runs the access guard. With verifyEntries set, each stop also asserts
 * that active cursors agree on the path and that no cursor's entry sorts before it.
 */
package norterex;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MultiTreeWalker
implements EntryWalker {
    private final ObjectStore objectStore;
    private final CommitId[] treeIds;
    private final TreeCursor[] cursors;
    /**
     * Per tree: whether its cursor holds the current entry; only these trees are entered and
     * reported.
     */
    private final boolean[] active;
    private final boolean strictOrder;
    private final boolean verifyEntries;
    /**
     * -1 before the roots are loaded, -2 once every cursor has reached its end, otherwise the
     * index of the cursor holding the current entry.
     */
    private int currentIndex;
    private final CommitLabels settings;
    private final AccessGuard repo;

    public MultiTreeWalker(@NotNull CommitId[] treeIds, @NotNull ObjectStore objectStore, boolean strictOrder, boolean verifyEntries, @NotNull CommitLabels settings, AccessGuard repo) {
        // Starts each cursor with a buffer size of 16.
        this(treeIds, objectStore, strictOrder, verifyEntries, 16, settings, repo);
    }

    MultiTreeWalker(@NotNull CommitId[] treeIds, @NotNull ObjectStore objectStore, boolean strictOrder, boolean verifyEntries, int initialBufferSize, @NotNull CommitLabels settings, AccessGuard repo) {
        this.currentIndex = -1;
        this.treeIds = treeIds;
        this.objectStore = objectStore;
        this.cursors = new TreeCursor[treeIds.length];
        this.active = new boolean[treeIds.length];
        this.strictOrder = strictOrder;
        this.verifyEntries = verifyEntries;
        this.settings = settings;
        this.repo = repo;
        for (int i = 0; i < treeIds.length; ++i) {
            Check.assertTrue(treeIds[i] != null);
            this.cursors[i] = new TreeCursor(initialBufferSize, settings);
        }
    }

    @Override
    public boolean advance() throws CorruptObjectException, MissingObjectException {
        // The guard runs before any object is loaded, so a wrong-thread or closed-repository
        // access fails first.
        this.repo.run();
        // The first call loads every root tree and marks all trees active.
        if (this.currentIndex == -1) {
            int i = 0;
            while (i < this.cursors.length) {
                Check.assertTrue(this.cursors[i].isEmpty());
                MutableObjectBlob tree = this.objectStore.load(this.treeIds[i], ObjectType.tree);
                this.cursors[i].pushTree(tree);
                this.active[i] = true;
                ++i;
            }
            this.currentIndex = 0;
        }
        boolean descend = true;
        while (this.currentIndex >= 0) {
            for (int i = 0; i < this.cursors.length; ++i) {
                TreeCursor cursor = this.cursors[i];
                if (!this.active[i]) continue;
                // Subtrees are entered only when the previous pass decided to descend, and only
                // for active cursors.
                if (cursor.isTreeEntry() && descend) {
                    CommitId subId = Check.notNull(cursor.getObjectId());
                    MutableObjectBlob tree = this.objectStore.load(subId, ObjectType.tree);
                    cursor.pushTree(tree);
                }
                // Leave finished subtrees until an entry is available.
                while (!cursor.hasEntry() && cursor.pop()) {
                }
            }
            // With strictOrder off, or with one tree, every pass counts as changed, so tree
            // entries are always entered.
            boolean changed = !this.strictOrder || this.cursors.length == 1;
            boolean anyEof = false;
            // -2 survives the loop only when every cursor is at its end, which ends the walk with
            // false.
            this.currentIndex = -2;
            int j = 0;
            while (j < this.cursors.length) {
                TreeCursor cursor = this.cursors[j];
                if (cursor.isEof()) {
                    this.active[j] = false;
                    anyEof = true;
                } else if (this.currentIndex < 0) {
                    this.currentIndex = j;
                    this.active[j] = true;
                } else {
                    int cmp;
                    TreeCursor currentCursor = this.cursors[this.currentIndex];
                    int minl = Math.min(cursor.getPathLength(), currentCursor.getPathLength());
                    // Paths are compared over their common length; the assertions then require
                    // that a smaller path is not longer and an equal prefix has equal length.
                    if ((cmp = TreeCursor.comparePaths(cursor, currentCursor, minl)) < 0) {
                        Check.assertTrue(currentCursor.getPathLength() <= cursor.getPathLength());
                        this.currentIndex = j;
                        this.active[j] = true;
                        changed = true;
                    } else if (cmp > 0) {
                        Check.assertTrue(currentCursor.getPathLength() >= cursor.getPathLength());
                        this.active[j] = false;
                        changed = true;
                    } else {
                        Check.assertTrue(currentCursor.getPathLength() == cursor.getPathLength());
                        this.active[j] = true;
                        // An entry that differs in ID or type at the same path forces a descent,
                        // so trees that hold identical entries everywhere are not entered.
                        boolean sameEntry = Objects.equals(currentCursor.getObjectId(), cursor.getObjectId()) && currentCursor.getType() == cursor.getType();
                        changed |= !sameEntry;
                    }
                }
                ++j;
            }
            descend = changed || anyEof;
            if (descend) {
                // Every cursor before currentIndex was compared against a path that later lost to
                // a smaller one, so none of them holds the current path.
                if (this.currentIndex > 0) {
                    for (int k = 0; k < this.currentIndex; ++k) {
                        this.active[k] = false;
                    }
                }
                int fileIndex = -1;
                int j2 = 0;
                while (j2 < this.cursors.length) {
                    TreeCursor cursor = this.cursors[j2];
                    // The last active cursor on a non-tree entry is recorded; only whether there
                    // is one decides the return.
                    if (this.active[j2] && cursor.getType() != FileModeType.TREE) {
                        fileIndex = j2;
                    }
                    ++j2;
                }
                this.verifyMatchingEntries();
                if (fileIndex >= 0) {
                    return true;
                }
                // Every active cursor sits on a subtree, so the loop runs again with descend set
                // and enters them.
                continue;
            }
            // With no change and no end reached, every tree holds the same entry, so the first
            // cursor stays current and this pass enters no subtrees.
            Check.assertTrue(this.currentIndex == 0);
        }
        return false;
    }

    @Override
    public byte[] getContent() {
        // The raw path bytes of the current entry, from the cursor that advance chose.
        return this.cursors[this.currentIndex].getRawPath();
    }

    @Override
    public String getName() {
        return this.cursors[this.currentIndex].getPathString();
    }

    @Override
    @NotNull
    public RelativePath getAttributes(PathDecoder options) {
        return this.cursors[this.currentIndex].getRelativePath(options);
    }

    @Override
    @Nullable
    public CommitId getObjectId(int nth) {
        // A tree without the current entry reports null.
        return this.active[nth] ? this.cursors[nth].getObjectId() : null;
    }

    @Override
    public int getTreeCount() {
        return this.cursors.length;
    }

    @Override
    @NotNull
    public FileModeType getTypeAt(int nth) {
        return this.active[nth] ? this.cursors[nth].getType() : FileModeType.MISSING;
    }

    @Override
    public boolean isSameAt(int nthA, int nthB) {
        TreeCursor cursorB;
        TreeCursor cursorA;
        // Two trees both lacking the entry count as the same.
        if (!(this.active[nthA] || this.active[nthB])) {
            return true;
        }
        // When exactly one of the two has the entry they differ.
        if (this.active[nthA] != this.active[nthB]) {
            return false;
        }
        if (nthA == nthB) {
            return true;
        }
        int aLen = (cursorA = this.cursors[nthA]).getPathLength();
        // Both are active here, so the full entries at their whole path lengths are compared.
        return TreeCursor.compareEntries(cursorA, aLen, cursorB = this.cursors[nthB], cursorB.getPathLength(), this.settings) == 0;
    }

    /**
     * When enabled, the first loop asserts that every active cursor not at its end has the same
     * raw path and the same RelativePath as the first such cursor. The second loop checks every
     * cursor not at its end, active or not, whose parent path starts with the current entry's
     * parent. For those, the first segment relative to that parent must not sort before the
     * current name: current a/b with another cursor at a/c/d yields segment c, and b <= c holds.
     */
    private void verifyMatchingEntries() {
        if (!this.verifyEntries) {
            return;
        }
        int i;
        byte[] input = null;
        RelativePath left = null;
        for (i = 0; i < this.cursors.length; ++i) {
            TreeCursor cursor = this.cursors[i];
            if (cursor.isEof()) continue;
            byte[] output = cursor.getRawPath();
            if (!this.active[i]) continue;
            if (input == null) {
                input = output;
                left = RelativePath.of(cursor.getPathString());
                continue;
            }
            Check.assertTrue(Arrays.equals(input, cursor.getRawPath()));
            Check.assertTrue(Objects.equals(left, RelativePath.of(cursor.getPathString())));
        }
        if (input == null) {
            return;
        }
        // Entries of the other cursors must not sort before the current entry.
        for (i = 0; i < this.cursors.length; ++i) {
            TreeCursor cursor = this.cursors[i];
            if (cursor.isEof()) continue;
            RelativePath right = RelativePath.of(cursor.getPathString());
            if (!right.getParent().startsWith(left.getParent())) continue;
            right = Check.notNull(right.relativize(left.getParent()));
            Check.assertTrue(left.getName().compareTo(Check.notNull(right.getFirstSegment()).getName()) <= 0);
        }
    }
}
