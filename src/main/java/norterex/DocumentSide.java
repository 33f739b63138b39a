package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The lines of one side of a comparison with their tokens and the styles of the tokens. */
public final class DocumentSide {
    /** The most tokens a side is compared by. */
    public static final int MAX_TOKENS = 1 << 20;
    static final int LIMIT = MAX_TOKENS;

    private static final TokenizerFactory TOKENIZER = new IdentifierTokenizerFactory("_");

    @NotNull
    public final ItemList lines;
    @NotNull
    private final Language language;
    private final List<TokenSpan>[] spans;
    @Nullable
    private final ChangeBatch<TokenizedText, int[]> batch;
    private final int tokenCount;

    private DocumentSide(@NotNull ItemList lines, @NotNull Language language) {
        this.lines = lines;
        this.language = language;
        this.spans = new List[lines.size()];
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            all.append(lines.get(i));
        }
        // the styles of the language's syntax, where it has a styler; else words and punctuation
        TokenStyle[] syntax = ColorRenderer.styles(all.toString(), language);
        StringBuilder text = new StringBuilder();
        OffsetBuilder starts = new OffsetBuilder(lines.size() * 8);
        OffsetBuilder whitespace = new OffsetBuilder(lines.size() * 2);
        int count = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            TokenizedText tokens = TOKENIZER.create(line, Integer.MAX_VALUE);
            List<TokenSpan> lineSpans = new ArrayList<>();
            for (int t = 0; t < tokens.length(); t++) {
                int start = tokens.get(t);
                int end = tokens.end(t);
                starts.add(text.length() + start);
                if (WhitespaceUtil.isWhitespaceRange(line, start, end)) {
                    whitespace.add(count);
                } else if (!LineEndingUtil.isBlankRange(line, start, end)) {
                    boolean word = Character.isLetterOrDigit(line.codePointAt(start)) || line.charAt(start) == '_';
                    TokenStyle style = syntax != null ? syntax[text.length() + start] : null;
                    lineSpans.add(new TokenSpan(start, end, style != null ? style : word ? TokenStyle.PLAIN_TEXT : TokenStyle.PUNCTUATION));
                }
                count++;
            }
            spans[i] = lineSpans;
            text.append(line);
        }
        this.tokenCount = count;
        this.batch = count <= MAX_TOKENS ? new ChangeBatch<>(new TokenizedText(text.toString(), starts.build(), null), whitespace.build()) : null;
    }

    @NotNull
    public static DocumentSide create(@NotNull ItemList lines, @NotNull Language language) {
        return new DocumentSide(lines, language);
    }

    public int lineCount() {
        return lines.size();
    }

    public int getLineCount() {
        return lines.size();
    }

    public int getTokenCount() {
        return tokenCount;
    }

    /** The styled tokens of the line, without whitespace and line separators. */
    @NotNull
    public List<TokenSpan> spans(int line) {
        return spans[line];
    }

    /**
     * The tokens of the whole text and the sorted indexes of its whitespace tokens, or {@code null}
     * if the text has too many tokens.
     */
    @Nullable
    public ChangeBatch<TokenizedText, int[]> getBatch() {
        return batch;
    }

    /** The lines {@code from} to {@code to} (exclusive). */
    @NotNull
    public DocumentSide slice(int from, int to) {
        String[] part = new String[to - from];
        for (int i = from; i < to; i++) {
            part[i - from] = lines.get(i);
        }
        return new DocumentSide(ItemList.of(part), language);
    }
}
