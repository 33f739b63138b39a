/*
 * Holds two remapped token-id arrays and their distinct-id count as a SequenceSource for the diff
 * algorithm; buildTokenSequences fills it. Lengths come from the arrays. Equality compares the ids
 * at a left and a right position by value, so both arrays must come from the same mapping.
 */
package norterex;

class TokenSequences implements SequenceSource {
    final int distinctCount;
    final int[] leftTokens;
    final int[] rightTokens;

    TokenSequences(final int distinctCount, final int[] leftTokens, final int[] rightTokens) {
        this.distinctCount = distinctCount;
        this.leftTokens = leftTokens;
        this.rightTokens = rightTokens;
    }

    @Override
    public int getCount() {
        return this.distinctCount;
    }

    @Override
    public int getLeftToken(final int i) {
        return this.leftTokens[i];
    }

    @Override
    public int getRightToken(final int i) {
        return this.rightTokens[i];
    }

    @Override
    public int getLeftLength() {
        return this.leftTokens.length;
    }

    @Override
    public int getRightLength() {
        return this.rightTokens.length;
    }

    @Override
    public boolean tokensEqual(final int left, final int right) {
        return this.leftTokens[left] == this.rightTokens[right];
    }
}
