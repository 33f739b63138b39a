package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The lines of one side of the changes view, with the change blocks they belong to. */
public interface DiffSpanModel extends DiffContent {
    DiffLine getStyle(int line);

    /** The line of the side that a shown line is, or -1. */
    int compactIndexOf(int line);

    /** The change block the shown line lies in, starts at or ends at, or {@code null}. */
    @Nullable
    DiffRange findSpan(int line, HighlightMode mode);

    /** The shown line of a labelled position, or -1. */
    int indexOf(TextLabel label);

    /** The changes view's names (ChangesViewBase) for the members above. */
    default int toFileLine(int line) {
        return compactIndexOf(line);
    }

    /** The shown line of a labelled position (the caret's), or -1. */
    default int getLine(TextLabel label) {
        return indexOf(label);
    }

    default boolean isWrapped() {
        return isReversed();
    }

    @NotNull
    default ChangeGroup getBlockModel() {
        return getLayout();
    }

    /** A hash of the side's text, to tell whether two sides show the same. */
    @NotNull
    static java.math.BigInteger computeHash(@NotNull DiffSpanModel side) {
        try {
            return new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-1").digest(side.getText().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        }
        catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a side panel is shown beside the side. */
    boolean isReversed();
}
