package norterex;

import org.jetbrains.annotations.NotNull;

/** The two texts of a related file and their languages, as the cross-file move detection compares them. */
public final class BlobComparison {
    @NotNull
    private final LineContents left;
    @NotNull
    private final LineContents right;
    @NotNull
    private final Language leftLanguage;
    @NotNull
    private final Language rightLanguage;

    public BlobComparison(@NotNull LineContents left, @NotNull LineContents right, @NotNull Language leftLanguage, @NotNull Language rightLanguage) {
        this.left = left;
        this.right = right;
        this.leftLanguage = leftLanguage;
        this.rightLanguage = rightLanguage;
    }

    @NotNull
    public LineContents getLeft() {
        return left;
    }

    @NotNull
    public LineContents getRight() {
        return right;
    }

    @NotNull
    public Language getLeftLanguage() {
        return leftLanguage;
    }

    @NotNull
    public Language getRightLanguage() {
        return rightLanguage;
    }

    /** Whether a result computed for this input holds for the other one: the same texts in the same languages. */
    public boolean matches(@NotNull BlobComparison other) {
        return leftLanguage == other.leftLanguage && rightLanguage == other.rightLanguage
               && left.getLines().equals(other.left.getLines()) && right.getLines().equals(other.right.getLines());
    }
}
