package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A detected rename or copy: source and target path, the source object and the similarity score (0-100).
 */
public final class RenameEntry {
    @NotNull private final RelativePath sourcePath;
    @NotNull private final RelativePath targetPath;
    @NotNull private final CommitId objectId;
    private final int score;
    private final boolean copy;

    RenameEntry(@NotNull RelativePath sourcePath, @NotNull RelativePath targetPath, @NotNull CommitId objectId, int score, boolean copy) {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.objectId = objectId;
        this.score = score;
        this.copy = copy;
    }

    @NotNull
    public RelativePath getSourcePath() {
        return sourcePath;
    }

    /** The object at the source path. */
    @NotNull
    public CommitId getObjectId() {
        return objectId;
    }

    public int getScore() {
        return score;
    }

    public boolean isCopy() {
        return copy;
    }

    @Override
    public String toString() {
        return sourcePath + " -> " + targetPath + " (" + score + "%" + (copy ? ", copy" : "") + ")";
    }
}
