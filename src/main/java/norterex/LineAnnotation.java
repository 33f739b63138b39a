package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a blamed line was last changed (git blame --porcelain): the commit and the file there. The origin is the line's
 * annotation in the commit before (git's "previous"; none for a line the commit added); the source is the annotation to
 * open for a line that came from another file.
 */
public final class LineAnnotation {
    @NotNull
    private final CommitRef commit;
    @NotNull
    private final FileEntry file;
    @NotNull
    private final FileEntry originalFile;
    @Nullable
    private final LineAnnotation origin;
    @Nullable
    private final CommitRef originCommit;

    /**
     * @param file         the file of the line in the commit
     * @param originalFile the file blamed
     */
    public LineAnnotation(@NotNull CommitRef commit, @NotNull FileEntry file, @NotNull FileEntry originalFile,
                          @Nullable LineAnnotation origin, @Nullable CommitRef originCommit) {
        this.commit = commit;
        this.file = file;
        this.originalFile = originalFile;
        this.origin = origin;
        this.originCommit = originCommit;
    }

    @NotNull
    public CommitRef getCommit() {
        return commit;
    }

    @NotNull
    public FileEntry getFile() {
        return file;
    }

    @NotNull
    public FileEntry getOriginalFile() {
        return originalFile;
    }

    /** The line in its own file and commit: what a click on the commit of a line from another file opens. */
    @NotNull
    public LineAnnotation getSource() {
        return this;
    }

    @NotNull
    public CommitRef getSourceCommit() {
        return commit;
    }

    @Nullable
    public LineAnnotation getOrigin() {
        return origin;
    }

    @Nullable
    public CommitRef getOriginCommit() {
        return originCommit;
    }
}
