/*
 * Visitor that records the start offset, in the joined text, of each token of one concatenated
 * part. A run of blank-range tokens records only its first token's start, and the flag starts
 * fresh with each new mapper. sourceOffset is the part's base and targetOffset the end of the
 * previous token, which each recorded start must equal.
 */
package norterex;

class TokenOffsetMapper implements TokenVisitor {
    // consecutive separator tokens share a single mapping entry
    private boolean lastWasWhitespace;

    final Counter sourceOffset;
    final Counter targetOffset;
    final OffsetBuilder mapping;

    TokenOffsetMapper(Counter sourceOffset, Counter targetOffset, OffsetBuilder mapping) {
        this.sourceOffset = sourceOffset;
        this.targetOffset = targetOffset;
        this.mapping = mapping;
    }

    @Override
    public boolean token(String text, int tokenNo, int start, int end) {
        final boolean whitespaceRange = LineEndingUtil.isBlankRange(text, start, end);
        // With base 10 and a token spanning 0 to 3, the start 10 is recorded and targetOffset
        // becomes 13.
        final int newSourceOffset = sourceOffset.get() + end;
        if (!whitespaceRange || !lastWasWhitespace) {
            lastWasWhitespace = whitespaceRange;
            final int tokenStart = (sourceOffset.get() + start);
            Check.check(tokenStart == targetOffset.get());
            mapping.add(tokenStart);
        }
        targetOffset.set(newSourceOffset);
        return true;
    }
}
