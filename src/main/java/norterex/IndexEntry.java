package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An entry of the git index: path, stage, mode and blob id.
 */
public final class IndexEntry {
    @NotNull private final RelativePath path;
    @NotNull private final IndexStage stage;
    @NotNull private final FileModeType fileMode;
    @NotNull private final CommitId objectId;

    // the file's stat data when it was staged: modification time (nanoseconds, whole seconds if the index has no nanoseconds)
    // and size (the low 32 bits); -1 when not known
    private final long modifiedNanos;
    private final long size;

    IndexEntry(@NotNull RelativePath path, @NotNull IndexStage stage, @NotNull FileModeType fileMode, @NotNull CommitId objectId) {
        this(path, stage, fileMode, objectId, -1, -1);
    }

    IndexEntry(@NotNull RelativePath path, @NotNull IndexStage stage, @NotNull FileModeType fileMode, @NotNull CommitId objectId,
               long modifiedNanos, long size) {
        this.path = path;
        this.stage = stage;
        this.fileMode = fileMode;
        this.objectId = objectId;
        this.modifiedNanos = modifiedNanos;
        this.size = size;
    }

    /** The file's modification time in nanoseconds when it was staged; -1 when not known. */
    public long getModifiedNanos() {
        return modifiedNanos;
    }

    /** The file's size (its low 32 bits) when it was staged; -1 when not known. */
    public long getSize() {
        return size;
    }

    @NotNull
    public RelativePath getPath() {
        return path;
    }

    @NotNull
    public IndexStage getStage() {
        return stage;
    }

    @NotNull
    public FileModeType getFileMode() {
        return fileMode;
    }

    @NotNull
    public CommitId getObjectId() {
        return objectId;
    }

    @Override
    public String toString() {
        return path + " " + stage + " " + fileMode + " " + objectId;
    }
}
