package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A text cut into contiguous tokens. */
public final class TokenizedText implements TokenOffsets {
    private final String text;
    private final int[] starts;
    @Nullable
    private final int[] sourceOffsets;

    /**
     * @param sourceOffsets where each token lies in the text it was taken from, or {@code null} if that is this text
     */
    public TokenizedText(@NotNull String text, @NotNull int[] starts, @Nullable int[] sourceOffsets) {
        this.text = text;
        this.starts = starts;
        this.sourceOffsets = sourceOffsets;
    }

    @NotNull
    public String text() {
        return text;
    }

    /** The number of tokens. */
    public int length() {
        return starts.length;
    }

    @Override
    public int size() {
        return starts.length;
    }

    @Override
    public int get(int index) {
        return starts[index];
    }

    public int end(int index) {
        return index + 1 < starts.length ? starts[index + 1] : text.length();
    }

    public int getSourceOffset(int index) {
        return sourceOffsets != null ? sourceOffsets[index] : starts[index];
    }

    public void visit(@NotNull TokenVisitor visitor) {
        forEachLine(0, starts.length, visitor);
    }

    /** Visits the tokens {@code from} to {@code to} (exclusive) until the visitor returns false. */
    public void forEachLine(int from, int to, @NotNull TokenVisitor visitor) {
        for (int i = from; i < to; i++) {
            if (!visitor.token(text, i, starts[i], end(i))) {
                return;
            }
        }
    }
}
