package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file of the working tree as {@code git status} lists it: its path and its two status letters, the index's against
 * HEAD and the work tree's against the index (' ' unchanged, M, A, D, R, C, T, U; "??" untracked, "!!" ignored).
 */
public final class WorkingTreeFile implements FileEntry {
    @NotNull
    private final RelativePath path;
    @Nullable
    private final FileOrigin origin;
    private final char index;
    private final char workTree;

    public WorkingTreeFile(@NotNull RelativePath path, @Nullable FileOrigin origin, char index, char workTree) {
        this.path = path;
        this.origin = origin;
        this.index = index;
        this.workTree = workTree;
    }

    @Override
    @NotNull
    public RelativePath getPath() {
        return path;
    }

    /** Where a file renamed or copied in the index came from. */
    @Nullable
    public FileOrigin getOrigin() {
        return origin;
    }

    public boolean isUntracked() {
        return index == '?';
    }

    public boolean isIgnored() {
        return index == '!';
    }

    public boolean isConflicted() {
        return index == 'U' || workTree == 'U' || index == 'A' && workTree == 'A' || index == 'D' && workTree == 'D';
    }

    /** Whether the index holds a change of the file that is not committed yet. */
    public boolean isStaged() {
        return !isConflicted() && index != ' ' && index != '?' && index != '!';
    }

    /** Whether the work tree holds a change of the file that is not staged yet (untracked files too). */
    public boolean isUnstaged() {
        return isUntracked() || !isConflicted() && workTree != ' ' && workTree != '!';
    }

    /** The change as the file lists show it: the work tree's if it has one, else the index's. */
    @NotNull
    public FileStatus getStatus() {
        if (isConflicted()) {
            return FileStatus.UNMERGED;
        }
        if (isUntracked()) {
            return FileStatus.ADDED;
        }
        if (isIgnored()) {
            return FileStatus.UNCHANGED;
        }
        return statusOf(workTree != ' ' ? workTree : index);
    }

    /** The state in words, e.g. "Modified", "Untracked", "Added (staged)". */
    @NotNull
    public String getStateName() {
        if (isConflicted()) {
            return "Conflict";
        }
        if (isUntracked()) {
            return "Untracked";
        }
        if (isIgnored()) {
            return "Ignored";
        }
        if (workTree == 'D') {
            return isStaged() ? "Missing, staged" : "Missing";
        }
        String name = getStatus().getDisplayName();
        return !isStaged() ? name : isUnstaged() ? name + ", partly staged" : name + " (staged)";
    }

    @NotNull
    private static FileStatus statusOf(char letter) {
        return switch (letter) {
            case 'A' -> FileStatus.ADDED;
            case 'D' -> FileStatus.REMOVED;
            case 'R' -> FileStatus.RENAMED;
            case 'C' -> FileStatus.COPIED;
            case 'T' -> FileStatus.TYPE_CHANGED;
            default -> FileStatus.MODIFIED;
        };
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof WorkingTreeFile other && path.equals(other.path) && index == other.index
               && workTree == other.workTree;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "" + index + workTree + " " + path;
    }
}
