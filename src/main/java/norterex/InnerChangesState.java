/*
 * Holds the per-item file contents for the inner-changes view, and all its fields are final.
 * Besides the base contents, it records a content key built from a reader and path, label strings,
 * the change it belongs to, a move-validation session and a language tree per side. The base class
 * keys items through the change: getKey uses its state and getVersionKey uses its owner.
 * Compatibility between two states instead compares their content keys.
 */
package norterex;

import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InnerChangesState extends FileContents {
    /**
     * Built from the reader and path at construction. It is used by toString and isCompatibleWith,
     * and InnerChangesFactory reads it when copying a state.
     */
    final TreeNode2 contentKey;

    final @Nullable String sourcePath;
    final @Nullable String targetPath;
    final @Nullable String displayName;

    final @NotNull ChangeSource move;
    final @NotNull CacheSession moveValidation;

    final @NotNull Language leftTree;
    final @NotNull Language rightTree;

    protected InnerChangesState(@NotNull ObjectReader repository,
                                @NotNull RelativePath path,
                                @NotNull LineContents leftContents,
                                @NotNull LineContents rightContents,
                                boolean leftRange,
                                boolean rightCharset,
                                @Nullable String lineEndingName,
                                @Nullable WriterFactory writesBom,
                                @Nullable WriterFactory leftCharset,
                                @Nullable LineSeparatorWriter rightBlocks,
                                @Nullable LineSeparatorWriter leftPatch,
                                @NotNull Labels rightPatch,
                                @NotNull Labels leftCompatibleEol,
                                @Nullable String targetPath,
                                @Nullable String sourcePath,
                                @Nullable String displayName,
                                @NotNull ChangeSource move,
                                @NotNull CacheSession moveValidation,
                                @NotNull Language leftTree,
                                @NotNull Language rightTree,
                                boolean leftBom,
                                @NotNull Charset leftCharsetObj,
                                @NotNull Charset rightCharsetObj) {
        // The base class receives the contents, flags, writers, labels and charsets; the remaining
        // arguments are stored in this class's own fields.
        super(leftContents, rightContents, leftRange, rightCharset, lineEndingName, writesBom, leftCharset, rightBlocks, leftPatch, rightPatch, leftCompatibleEol, leftBom, leftCharsetObj, rightCharsetObj);

        this.sourcePath = targetPath;
        this.targetPath = sourcePath;
        this.displayName = displayName;
        this.move = move;
        this.moveValidation = moveValidation;
        this.leftTree = leftTree;
        this.rightTree = rightTree;

        contentKey = new TreeNode2(repository, path);
    }

    @Override
    public String toString() {
        return contentKey.toString();
    }

    @Override
    public Object getKey() {
        return move.getState();
    }

    @Override
    protected Object getVersionKey() {
        return move.getOwner();
    }

    @Override
    public @Nullable String getEncodingName() {
        return sourcePath;
    }

    @Override
    public @Nullable String getEolName() {
        return targetPath;
    }

    @Override
    protected @Nullable String getLabel() {
        return displayName;
    }

    @Override
    public boolean isCompatibleWith(FileContents otherState) {
        // A null argument gives false. Any non-null argument is cast to InnerChangesState, so a
        // different FileContents subtype throws ClassCastException.
        return otherState != null && TreeKey.equivalent(((InnerChangesState) otherState).contentKey, contentKey);
    }

    public TreeNode2 getContentKey() {
        return contentKey;
    }
}
