/*
 * Turns two tokenized texts into integer sequences for alignment. The constructor indexes the left
 * text and then the right with one shared map from token text to id, so equal token text gets the
 * same id on both sides. Each side keeps the id of every token, together with the list of tokens
 * the filter did not skip. The matched sequences hold the ids of the kept tokens only, and the
 * canonical accessors map a position in a sequence back to its token index. The many getters
 * return the same arrays and texts under different names.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The tokens of two texts to be aligned. Equal tokens share an id; tokens the filter skips are
 * left out of the sequence that is matched. "Canonical" indexes count all tokens, "native"
 * indexes only the matched ones.
 */
public final class CharSequencePair {

    /** Tells whether a token is left out of matching. */
    @FunctionalInterface
    public interface TokenFilter {
        boolean skip(String text, int tokenIndex, int start, int end, TokenOffsets tokens);
    }

    private final IndexedText left;
    private final IndexedText right;
    private final int[][] sequence;

    public CharSequencePair(@NotNull TokenizedText leftTokens, @NotNull TokenizedText rightTokens, @NotNull TokenFilter filter) {
        // Both sides share this map, so an id means the same token text on either side; ids start
        // at 0 and grow by one for each new text.
        Map<String, Integer> ids = new HashMap<>();
        left = index(leftTokens, filter, ids);
        right = index(rightTokens, filter, ids);
        sequence = new int[][]{nativeIds(left), nativeIds(right)};
    }

    private static IndexedText index(TokenizedText tokens, TokenFilter filter, Map<String, Integer> ids) {
        String text = tokens.text();
        int[] tokenIds = new int[tokens.length()];
        OffsetBuilder entries = new OffsetBuilder(tokens.length());
        for (int i = 0; i < tokenIds.length; i++) {
            int start = tokens.get(i);
            int end = tokens.end(i);
            // The new id is the map's size before insertion, so tokens "a", "b", "a" get ids 0, 1,
            // 0.
            tokenIds[i] = ids.computeIfAbsent(text.substring(start, end), key -> ids.size());
            // A skipped token still has an id in tokenIds, which covers every token, but it is not
            // added as an entry and so stays out of the sequence.
            if (!filter.skip(text, i, start, end, tokens)) {
                entries.add(i);
            }
        }
        return new IndexedText(tokens, tokenIds, entries.build());
    }

    private static int[] nativeIds(IndexedText text) {
        int[] result = new int[text.getEntryCount()];
        for (int i = 0; i < result.length; i++) {
            // Native index i is first mapped to its index among all tokens; for example, with
            // token 1 skipped, the entries are 0, 2, …, so native index 1 reads the id of token 2.
            result[i] = text.getId(text.getEntryIndex(i));
        }
        return result;
    }

    /** The ids of the matched tokens of both sides. */
    @NotNull
    public int[][] sequence() {
        return sequence;
    }

    @NotNull
    public int[][] getMatrix() {
        return sequence;
    }

    @NotNull
    public IndexedText left() {
        return left;
    }

    @NotNull
    public IndexedText right() {
        return right;
    }

    @NotNull
    public IndexedText first() {
        return left;
    }

    @NotNull
    public IndexedText second() {
        return right;
    }

    @NotNull
    public IndexedText getLeft() {
        return left;
    }

    @NotNull
    public IndexedText getRight() {
        return right;
    }

    @NotNull
    public IndexedText getLeftText() {
        return left;
    }

    @NotNull
    public IndexedText getRightText() {
        return right;
    }

    public int firstLength() {
        return sequence[0].length;
    }

    public int secondLength() {
        return sequence[1].length;
    }

    /**
     * Maps a position in the left matched sequence to the token's index in the whole left text.
     */
    public int firstCanonical(int nativeIndex) {
        return left.getEntryIndex(nativeIndex);
    }

    public int secondCanonical(int nativeIndex) {
        return right.getEntryIndex(nativeIndex);
    }

    /**
     * Takes a canonical token index, not a native one, so ids of skipped tokens can be read as
     * well.
     */
    public int firstAt(int index) {
        return left.getId(index);
    }

    public int secondAt(int index) {
        return right.getId(index);
    }

    public int getLeftId(int index) {
        return left.getId(index);
    }

    public int getRightId(int index) {
        return right.getId(index);
    }

    public int leftHash(int index) {
        return left.getId(index);
    }

    public int rightHash(int index) {
        return right.getId(index);
    }

    /**
     * Compares two tokens of the same side by id; both indexes are canonical, and equal ids mean
     * equal token text.
     */
    @NotNull
    public TextComparator comparator() {
        return new TextComparator() {
            @Override
            public boolean linesEqualFirst(int index1, int index2) {
                return left.getId(index1) == left.getId(index2);
            }

            @Override
            public boolean linesEqualSecond(int index1, int index2) {
                return right.getId(index1) == right.getId(index2);
            }
        };
    }
}
