/*
 * Pairs a repository reader with a path as a TreeKey. Equality and hashing use only the reader's
 * path and the relative path, so two keys with different reader objects for the same repository
 * path are equal.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** A path of a repository. */
public final class TreeNode2 implements TreeKey {
    @NotNull
    private final ObjectReader reader;
    @NotNull
    private final RelativePath path;

    public TreeNode2(@NotNull ObjectReader reader, @NotNull RelativePath path) {
        this.reader = reader;
        this.path = path;
    }

    /** The merge of the refs into the current branch of the repository (BranchesActionHandler's chain of refs). */
    @NotNull
    static MergeRequest create(@NotNull ObjectReader root, @NotNull java.util.List<BranchRef2> refs) {
        // List.copyOf takes an unmodifiable copy of the refs and throws on a null element.
        return new MergeRequest(root.getPath(), java.util.List.copyOf(refs));
    }

    @Override
    @NotNull
    public ObjectReader getReader() {
        return reader;
    }

    @Override
    @NotNull
    public RelativePath getPath() {
        return path;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TreeNode2 other && TreeKey.equivalent(this, other);
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, so equal keys get equal hashes.
        return 31 * reader.getPath().hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        // Gives the absolute path of the file, the same path TreeKey.resolve returns.
        return RelativePath.resolveIn(reader.getPath(), path).toString();
    }
}
