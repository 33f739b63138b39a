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
    // for a file git status doesn't report: its tag in "git ls-files -v" (H unchanged, h assume-unchanged, S/s skip-worktree)
    private final char tag;

    /** A tracked file that git status doesn't report, with its tag in "git ls-files -v". */
    public WorkingTreeFile(@NotNull RelativePath path, char tag) {
        this.path = path;
        this.origin = null;
        this.index = ' ';
        this.workTree = ' ';
        this.tag = tag;
    }

    public WorkingTreeFile(@NotNull RelativePath path, @Nullable FileOrigin origin, char index, char workTree) {
        this.path = path;
        this.origin = origin;
        this.index = index;
        this.workTree = workTree;
        this.tag = 0;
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

    /** Whether the file is tracked and unchanged (neither assumed unchanged nor skipped in the work tree). */
    public boolean isUnchanged() {
        return tag == 'H';
    }

    public boolean isAssumeUnchanged() {
        return tag == 'h';
    }

    public boolean isSkipWorktree() {
        return tag == 'S' || tag == 's';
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

    /** The file's index change (against HEAD) and its work tree change (against the index) as two files. */
    @NotNull
    public java.util.List<WorkingTreeFile> split() {
        return java.util.List.of(new WorkingTreeFile(path, origin, index, ' '), new WorkingTreeFile(path, null, ' ', workTree));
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
        if (isIgnored() || tag != 0) {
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
        if (tag != 0) {
            return isAssumeUnchanged() ? "Assume-unchanged" : isSkipWorktree() ? "Skip-worktree" : "Unchanged";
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
               && workTree == other.workTree && tag == other.tag;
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
