/*
 * Holds one changed file's path, status, kind and optional origin as an immutable value; equality
 * compares the origin only by its path.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A file changed by a commit, or between two commits, as the commit file list shows it. */
public final class CommitFile implements FileEntry {
    @NotNull
    private final RelativePath path;
    @NotNull
    private final FileStatus status;
    @NotNull
    private final FileType kind;
    @Nullable
    private final FileOrigin origin;

    public CommitFile(@NotNull RelativePath path, @NotNull FileStatus status, @NotNull FileType kind, @Nullable FileOrigin origin) {
        this.path = path;
        this.status = status;
        this.kind = kind;
        this.origin = origin;
    }

    @Override
    @NotNull
    public RelativePath getPath() {
        return path;
    }

    /** The path the file is listed under. */
    @NotNull
    public RelativePath getDisplayPath() {
        // Returns the same path as getPath.
        return path;
    }

    @NotNull
    public FileStatus getStatus() {
        return status;
    }

    @NotNull
    public FileType getKind() {
        return kind;
    }

    @Nullable
    public FileOrigin getOrigin() {
        return origin;
    }

    @Override
    public boolean equals(Object obj) {
        // A null origin never equals a present one, and two origins with equal paths count as
        // equal whatever else they hold.
        return obj instanceof CommitFile other && path.equals(other.path) && status == other.status
               && kind == other.kind && Objects.equals(origin == null ? null : origin.getPath(),
                                                       other.origin == null ? null : other.origin.getPath());
    }

    @Override
    public int hashCode() {
        // Uses only path and status, both part of equals, so equal entries always hash alike.
        return path.hashCode() * 31 + status.hashCode();
    }

    @Override
    public String toString() {
        return status + " " + path;
    }
}
