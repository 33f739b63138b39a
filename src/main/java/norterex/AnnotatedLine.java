package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A row of a blame annotation column: a line of the blamed file with the commit that last changed it. */
public final class AnnotatedLine {
    @NotNull
    private final FileEntry file;
    @Nullable
    private final RevisionInfo revision;
    @Nullable
    private final LineAnnotation annotation;
    private boolean highlighted;

    /** A line of the file; without revision and annotation, a row that is no line of it. */
    public AnnotatedLine(@NotNull FileEntry file, @Nullable RevisionInfo revision, @Nullable LineAnnotation annotation) {
        this.file = file;
        this.revision = revision;
        this.annotation = annotation;
    }

    public boolean exists() {
        return annotation != null;
    }

    @NotNull
    public FileEntry getFile() {
        return file;
    }

    @Nullable
    public RevisionInfo getRevision() {
        return revision;
    }

    @Nullable
    public LineAnnotation getAnnotation() {
        return annotation;
    }

    /** Whether the line's commit added it (git knows no earlier version of it). */
    public boolean isAdded() {
        return annotation != null && annotation.getOrigin() == null;
    }

    /** Whether the line belongs to the commit the column highlights. */
    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
