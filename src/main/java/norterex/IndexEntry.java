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

    IndexEntry(@NotNull RelativePath path, @NotNull IndexStage stage, @NotNull FileModeType fileMode, @NotNull CommitId objectId) {
        this.path = path;
        this.stage = stage;
        this.fileMode = fileMode;
        this.objectId = objectId;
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
