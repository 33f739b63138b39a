package norterex;

import org.jetbrains.annotations.NotNull;

/** Tokens of a source text, each with its own start and end (a selection of a text's tokens, e.g. without its whitespace). */
final class TokenSequence {
    @NotNull
    private final String source;
    @NotNull
    private final int[] starts;
    @NotNull
    private final int[] ends;

    TokenSequence(@NotNull String source, @NotNull int[] starts, @NotNull int[] ends) {
        this.source = source;
        this.starts = starts;
        this.ends = ends;
    }

    /** All tokens of a tokenized text. */
    @NotNull
    static TokenSequence of(@NotNull TokenizedText text) {
        final int[] starts = new int[text.size()];
        final int[] ends = new int[text.size()];
        for (int i = 0; i < starts.length; i++) {
            starts[i] = text.get(i);
            ends[i] = text.end(i);
        }
        return new TokenSequence(text.text(), starts, ends);
    }

    @NotNull
    String getSource() {
        return source;
    }

    int size() {
        return starts.length;
    }

    int startOf(int index) {
        return starts[index];
    }

    /** Visits the tokens in order until the visitor returns false. */
    void forEachToken(@NotNull TokenVisitor visitor) {
        for (int i = 0; i < starts.length; i++) {
            if (!visitor.token(source, i, starts[i], ends[i])) {
                return;
            }
        }
    }
}
