package norterex;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks nested tree objects: a stack of trees, each at its current entry. A pushed tree starts before its
 * first entry; {@link #hasEntry()} moves the innermost tree to its next entry.
 */
final class TreeCursor {
    @NotNull private final CommitLabels labels;
    private final int idLength;
    private byte[][] data;
    /** Start of the current entry, -1 before the first one. */
    private int[] current;
    /** Start of the next entry. */
    private int[] next;
    private int[] mode;
    private int[] idOffset;
    /** Length of the path of the tree's entries' parent, including the trailing '/'. */
    private int[] prefixLength;
    private int[] pathLength;
    private int depth;
    private byte[] path = new byte[256];

    TreeCursor(int initialDepth, @NotNull CommitLabels labels) {
        this.labels = labels;
        this.idLength = labels.getIdLength();
        int capacity = Math.max(initialDepth, 1);
        data = new byte[capacity][];
        current = new int[capacity];
        next = new int[capacity];
        mode = new int[capacity];
        idOffset = new int[capacity];
        prefixLength = new int[capacity];
        pathLength = new int[capacity];
    }

    boolean isEmpty() {
        return depth == 0;
    }

    boolean isEof() {
        return depth == 0;
    }

    /** Enters the tree; below the root it must be the tree of the current entry. */
    void pushTree(@NotNull MutableObjectBlob tree) {
        if (depth == data.length) {
            int capacity = depth * 2;
            data = Arrays.copyOf(data, capacity);
            current = Arrays.copyOf(current, capacity);
            next = Arrays.copyOf(next, capacity);
            mode = Arrays.copyOf(mode, capacity);
            idOffset = Arrays.copyOf(idOffset, capacity);
            prefixLength = Arrays.copyOf(prefixLength, capacity);
            pathLength = Arrays.copyOf(pathLength, capacity);
        }
        int prefix = 0;
        if (depth > 0) {
            prefix = pathLength[depth - 1] + 1;
            ensurePathCapacity(prefix);
            path[prefix - 1] = '/';
        }
        data[depth] = tree.data;
        current[depth] = -1;
        next[depth] = 0;
        prefixLength[depth] = prefix;
        pathLength[depth] = prefix;
        depth++;
    }

    /** Moves the innermost tree to its next entry; false at its end. */
    boolean hasEntry() {
        if (depth == 0) {
            return false;
        }
        int level = depth - 1;
        byte[] tree = data[level];
        int position = next[level];
        if (position >= tree.length) {
            current[level] = -1;
            pathLength[level] = prefixLength[level];
            return false;
        }
        int entryMode = 0;
        while (tree[position] != ' ') {
            entryMode = entryMode << 3 | (tree[position] - '0');
            position++;
        }
        position++;
        int nameStart = position;
        while (tree[position] != 0) {
            position++;
        }
        int nameLength = position - nameStart;
        int length = prefixLength[level] + nameLength;
        ensurePathCapacity(length);
        System.arraycopy(tree, nameStart, path, prefixLength[level], nameLength);
        current[level] = next[level];
        mode[level] = entryMode;
        idOffset[level] = position + 1;
        pathLength[level] = length;
        next[level] = position + 1 + idLength;
        return true;
    }

    /** Leaves the innermost tree; false if no tree is left. */
    boolean pop() {
        if (depth > 0) {
            depth--;
            data[depth] = null;
        }
        return depth > 0;
    }

    private boolean hasCurrent() {
        return depth > 0 && current[depth - 1] >= 0;
    }

    boolean isTreeEntry() {
        return hasCurrent() && getType() == FileModeType.TREE;
    }

    @Nullable
    CommitId getObjectId() {
        return hasCurrent() ? labels.fromBytes(data[depth - 1], idOffset[depth - 1]) : null;
    }

    @NotNull
    FileModeType getType() {
        return hasCurrent() ? FileModeType.fromBits(mode[depth - 1]) : FileModeType.MISSING;
    }

    /** The offset of the current entry's name in its path: the length of its parent directory's path and '/'. */
    int getPathLength() {
        return depth > 0 ? prefixLength[depth - 1] : 0;
    }

    private int fullLength() {
        return depth > 0 ? pathLength[depth - 1] : 0;
    }

    byte @NotNull [] getRawPath() {
        return Arrays.copyOf(path, fullLength());
    }

    @NotNull
    String getPathString() {
        return new String(path, 0, fullLength(), StandardCharsets.UTF_8);
    }

    @NotNull
    RelativePath getRelativePath(@NotNull PathDecoder decoder) {
        return decoder.decode(path, fullLength());
    }

    /**
     * Compares the paths of the current entries in git's order, where a tree sorts as if it ended with '/'.
     * Both paths agree in their first {@code minLength} bytes or differ there.
     */
    static int comparePaths(@NotNull TreeCursor a, @NotNull TreeCursor b, int minLength) {
        int length = Math.max(a.fullLength(), b.fullLength()) + 1;
        for (int i = 0; i < length; i++) {
            int cmp = a.charAt(i) - b.charAt(i);
            if (cmp != 0 || a.charAt(i) == 0) {
                return cmp;
            }
        }
        return 0;
    }

    /** Compares the entries' paths, then modes, then ids; 0 if they are the same. */
    static int compareEntries(@NotNull TreeCursor a, int aLength, @NotNull TreeCursor b, int bLength, @NotNull CommitLabels labels) {
        int cmp = comparePaths(a, b, Math.min(aLength, bLength));
        if (cmp != 0) {
            return cmp;
        }
        cmp = Integer.compare(a.mode[a.depth - 1], b.mode[b.depth - 1]);
        if (cmp != 0) {
            return cmp;
        }
        byte[] aData = a.data[a.depth - 1];
        byte[] bData = b.data[b.depth - 1];
        return Arrays.compareUnsigned(aData, a.idOffset[a.depth - 1], a.idOffset[a.depth - 1] + labels.getIdLength(),
                                      bData, b.idOffset[b.depth - 1], b.idOffset[b.depth - 1] + labels.getIdLength());
    }

    /** The path byte at the index, with '/' after a tree's name and 0 after any other name. */
    private int charAt(int index) {
        int length = fullLength();
        if (index < length) {
            return path[index] & 0xff;
        }
        return index == length && isTreeEntry() ? '/' : 0;
    }

    private void ensurePathCapacity(int length) {
        if (length > path.length) {
            path = Arrays.copyOf(path, Math.max(length, path.length * 2));
        }
    }
}
