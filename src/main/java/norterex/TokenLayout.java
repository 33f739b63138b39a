package norterex;

import java.util.Arrays;
import java.util.List;

final class TokenLayout {

    private final int[] lineOfToken;
    private final int[] lineStart;
    private final int[] weight;
    private final boolean[] skipped;

    TokenLayout(IndexedText text, DocumentSide text2, Monitor2 monitor) throws CancelledException {
        final TokenizedText tokenizedText = text.getTokenized();
        weight = new int[tokenizedText.length()];

        this.skipped = new boolean[weight.length];
        //every token that is not listed as an entry of the text is skipped
        Arrays.fill(skipped, true);
        for (int i = 0; i < text.getEntryCount(); i++) {
            skipped[text.getEntryIndex(i)] = false;
        }

        //a token that is not skipped, not a line separator and covered by a style gets a weight:
        //1 for punctuation, delimiters and code or text without letters and digits, otherwise its length

        //now compute line mapping
        lineOfToken = new int[weight.length];
        lineStart = new int[text2.lineCount() + 1];
        int currentToken = 0;
        int currentLineStart = 0;
        for (int lineNo = 0; lineNo < text2.lineCount(); lineNo++) {
            monitor.checkCancelled(0);
            lineStart[lineNo] = currentToken; //current token starts new line

            final String lineText = text2.lines.get(lineNo);
            int currentLineEnd = currentLineStart + lineText.length();
            List<TokenSpan> styles = text2.spans(lineNo);

            int currentStyle = 0;

            while (currentToken < weight.length && tokenizedText.getSourceOffset(currentToken) < currentLineEnd) {
                final int tokenStart = text.getStart(currentToken) - currentLineStart;
                final int tokenEnd = text.getEnd(currentToken) - currentLineStart;
                Check.check(tokenEnd <= lineText.length());
                lineOfToken[currentToken] = lineNo;
                while (currentStyle < styles.size() && styles.get(currentStyle).end() <= tokenStart)
                    currentStyle++; //shift to the nearest style
                //not a skipped token, not a separator range and covered by a style
                if (!skipped[currentToken] &&
                        !LineEndingUtil.isBlankRange(lineText, tokenStart, tokenEnd)
                        && (currentStyle < styles.size()) && styles.get(currentStyle).start() < tokenEnd
                ) { //weight equals 1 for punctuation, delimiters and symbol-only code or text
                    final boolean b = switch (styles.get(currentStyle).style()) {
                        case CODE, PLAIN_TEXT -> !hasLetterOrDigit(lineText, tokenStart, tokenEnd);
                        case PUNCTUATION, COMMENT_START_END, STRING_START_END -> true;
                        default -> false;
                    };
                    weight[currentToken] = (b ? 1 : (1 + tokenEnd - tokenStart));
                }
                currentToken++;
            }
            lineStart[lineNo + 1] = currentToken;

            currentLineStart = currentLineEnd;
        }
        Check.check(currentToken == weight.length);
    }

    final int size() {
        return weight.length;
    }

    final int getLine(int tokenNo) {
        return lineOfToken[tokenNo];
    }

    final int getLineStart(int lineNo) {
        return lineStart[lineNo];
    }

    final int getWeight(int tokenNo) {
        return weight[tokenNo];
    }

    final boolean isSkipped(int tokenNo) {
        return skipped[tokenNo];
    }

    final long getWeightSum(int lineNo) {
        // Sum of the weights of the tokens in line lineNo:
        long sum = 0;
        for (int i = lineStart[lineNo]; i < lineStart[lineNo + 1]; i++) {
            sum += weight[i];
        }

        return sum;
    }

    private static boolean hasLetterOrDigit(String text, int start, int end) {
        for (int i = start; i < end; i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
