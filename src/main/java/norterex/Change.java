package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Removed or added lines {@code start} to {@code end} (exclusive) of one side, with their tokens.
 * Token indexes passed in and out are relative to the change's first token.
 */
final class Change {
    @NotNull
    final MatchGroup group;
    /** The changed block the lines come from. */
    @NotNull
    final ChangeRange owner;
    @NotNull
    final ChangeKind2 kind;
    /** The lines, on the change's side. */
    @NotNull
    final ChangeRange range;
    final int start;
    final int end;
    /** The position of the change: its first line. */
    final int index;

    @NotNull
    private final DocumentSide side;
    @NotNull
    private final Tokens tokens;

    // the tokens of all lines of a block; shared by the changes cut from it
    private static final class Tokens {
        final int firstLine;
        final String[] texts;
        final int[] weights;
        final int[] lineStarts;
        int[] ids;
        DiffOptions3 options;

        Tokens(int firstLine, String[] texts, int[] weights, int[] lineStarts) {
            this.firstLine = firstLine;
            this.texts = texts;
            this.weights = weights;
            this.lineStarts = lineStarts;
        }
    }

    private Change(@NotNull MatchGroup group, @NotNull ChangeRange owner, @NotNull ChangeKind2 kind, @NotNull DocumentSide side,
                   @NotNull Tokens tokens, int start, int end) {
        this.group = group;
        this.owner = owner;
        this.kind = kind;
        this.side = side;
        this.tokens = tokens;
        this.start = start;
        this.end = end;
        this.index = start;
        this.range = kind == ChangeKind2.REMOVED
                ? new MergedRange(start, end - 1, owner.rightStart(), owner.rightEnd())
                : new MergedRange(owner.leftStart(), owner.leftEnd(), start, end - 1);
    }

    /** The lines {@code first} to {@code last} (inclusive) of {@code side}. */
    @NotNull
    static Change create(@NotNull DocumentSide side, int first, int last, @NotNull ChangeRange owner, @NotNull ChangeKind2 kind,
                         @NotNull MatchGroup group) {
        List<String> texts = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        int[] lineStarts = new int[last - first + 2];
        for (int line = first; line <= last; line++) {
            lineStarts[line - first] = texts.size();
            String text = side.lines.get(line);
            for (TokenSpan span : side.spans(line)) {
                String token = text.substring(span.start(), span.end());
                texts.add(token);
                weights.add(span.style() == TokenStyle.PUNCTUATION || !hasLetterOrDigit(token) ? 1 : 1 + token.length());
            }
        }
        lineStarts[last - first + 1] = texts.size();
        int[] weightArray = weights.stream().mapToInt(Integer::intValue).toArray();
        return new Change(group, owner, kind, side, new Tokens(first, texts.toArray(new String[0]), weightArray, lineStarts), first, last + 1);
    }

    /** Numbers the tokens of all changes with the ids of {@code options}. */
    static void align(@NotNull List<Change> removals, @NotNull List<Change> additions, @NotNull DiffOptions3 options) {
        for (List<Change> changes : List.of(removals, additions)) {
            for (Change change : changes) {
                Tokens tokens = change.tokens;
                tokens.ids = new int[tokens.texts.length];
                for (int i = 0; i < tokens.ids.length; i++) {
                    tokens.ids[i] = options.idOf(tokens.texts[i]);
                }
                tokens.options = options;
            }
        }
    }

    @NotNull
    static DiffOptions3 defaultOptions() {
        return new DiffOptions3();
    }

    /** The lines {@code from} to {@code to} (exclusive) of this change. */
    @NotNull
    Change subChange(int from, int to) {
        return new Change(group, owner, kind, side, tokens, from, to);
    }

    @NotNull
    Change sub(int from, int to) {
        return subChange(from, to);
    }

    /** The lines that the tokens {@code from} to {@code to} cover; both must be line boundaries. */
    @NotNull
    Change restrict(int from, int to) {
        return subChange(lineAt(from), lineAt(to));
    }

    /** Whether the token index is the start of a line of this change, or its end. */
    boolean containsIndex(int index) {
        int token = getTokenStart() + index;
        for (int line = start; line <= end; line++) {
            if (lineStart(line) == token) {
                return true;
            }
        }
        return false;
    }

    /** The last line boundary at or before the token index. */
    int nearestBefore(int index) {
        int token = getTokenStart() + index;
        int result = getTokenStart();
        for (int line = start; line <= end && lineStart(line) <= token; line++) {
            result = lineStart(line);
        }
        return result - getTokenStart();
    }

    /** The first line boundary at or after the token index. */
    int nearestAfter(int index) {
        int token = getTokenStart() + index;
        for (int line = start; line <= end; line++) {
            if (lineStart(line) >= token) {
                return lineStart(line) - getTokenStart();
            }
        }
        return getTokenCount();
    }

    private int lineAt(int index) {
        int token = getTokenStart() + index;
        for (int line = start; line <= end; line++) {
            if (lineStart(line) >= token) {
                return line;
            }
        }
        return end;
    }

    private int lineStart(int line) {
        return tokens.lineStarts[line - tokens.firstLine];
    }

    /** The lines of this change. */
    @NotNull
    DocumentSide contents() {
        return side.slice(start, end);
    }

    boolean isTokenized() {
        return tokens.ids != null;
    }

    @NotNull
    DiffOptions3 getTokens() {
        return tokens.options;
    }

    /** The ids of all tokens of the block; this change has those from {@link #getTokenStart()} to {@link #getTokenEnd()}. */
    @NotNull
    int[] getTokenIds() {
        return tokens.ids;
    }

    @NotNull
    int[] getWeights() {
        return tokens.weights;
    }

    int getTokenStart() {
        return lineStart(start);
    }

    int getTokenEnd() {
        return lineStart(end);
    }

    int getTokenCount() {
        return getTokenEnd() - getTokenStart();
    }

    int length() {
        return getTokenCount();
    }

    int getTokenId(int token) {
        return tokens.ids[token];
    }

    int getWeight(int token) {
        return tokens.weights[token];
    }

    /** The summed weight of the tokens. */
    int getSize() {
        int sum = 0;
        for (int i = getTokenStart(); i < getTokenEnd(); i++) {
            sum += tokens.weights[i];
        }
        return sum;
    }

    @NotNull
    Thresholds tokens() {
        return new Thresholds(getTokenCount(), getSize());
    }

    @NotNull
    Offset getOffset() {
        return new Offset(getTokenCount(), getSize());
    }

    private static boolean hasLetterOrDigit(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
