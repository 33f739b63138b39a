package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A '/'-separated path relative to a root directory (a repository's working tree or an installation).
 */
public final class RelativePath implements Comparable<RelativePath> {
    public static final RelativePath ROOT = new RelativePath("");

    @NotNull private final String path;

    private RelativePath(@NotNull String path) {
        this.path = path;
    }

    @NotNull
    public static RelativePath of(@NotNull String path) {
        StringBuilder normalized = new StringBuilder(path.length());
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (normalized.length() > 0) {
                normalized.append('/');
            }
            normalized.append(segment);
        }
        return normalized.length() == 0 ? ROOT : new RelativePath(normalized.toString());
    }

    @NotNull
    public static Path resolveIn(@NotNull Path root, @NotNull RelativePath path) {
        return path.isRoot() ? root : root.resolve(path.path);
    }

    @NotNull
    public String getPath() {
        return path;
    }

    /** The last segment, empty for the root. */
    @NotNull
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean isRoot() {
        return path.isEmpty();
    }

    /** The parent path, or null for the root. */
    @Nullable
    public RelativePath getParent() {
        if (isRoot()) {
            return null;
        }
        int index = path.lastIndexOf('/');
        return index < 0 ? ROOT : new RelativePath(path.substring(0, index));
    }

    @NotNull
    public RelativePath resolve(@NotNull String child) {
        RelativePath relative = of(child);
        return isRoot() ? relative : relative.isRoot() ? this : new RelativePath(path + "/" + relative.path);
    }

    /** The first segment, or null for the root. */
    @Nullable
    public RelativePath getFirstSegment() {
        if (isRoot()) {
            return null;
        }
        int index = path.indexOf('/');
        return index < 0 ? this : new RelativePath(path.substring(0, index));
    }

    /** Whether this path equals the given one or lies below it. */
    public boolean startsWith(@NotNull RelativePath prefix) {
        return prefix.isRoot() || path.equals(prefix.path) || path.startsWith(prefix.path + "/");
    }

    /** Whether the given path equals this one or lies below it. */
    public boolean isParentOfOrEqual(@NotNull RelativePath path) {
        return path.startsWith(this);
    }

    /** This path relative to the given base, or null if it does not lie below the base. */
    @Nullable
    public RelativePath relativize(@NotNull RelativePath base) {
        if (!startsWith(base)) {
            return null;
        }
        return base.isRoot() ? this : path.length() == base.path.length() ? ROOT : new RelativePath(path.substring(base.path.length() + 1));
    }

    /** The whole path, as a path log names its item. */
    @NotNull
    public String getDescription() {
        return path;
    }

    /** The name shown for the path: its last segment, "/" for the root. */
    @NotNull
    public String getLabel() {
        return isRoot() ? "/" : getName();
    }

    @Override
    public int compareTo(@NotNull RelativePath other) {
        return path.compareTo(other.path);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RelativePath other && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
