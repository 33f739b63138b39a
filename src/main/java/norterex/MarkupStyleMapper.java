/*
 * Pairs MarkupLexer with a lookup from its integer token types to TokenStyle values. createLexer
 * supplies the lexer for a stream, and toStyle maps each reported type to markup styles such as
 * tags, attribute names and values, and plain text. It also maps types to ordinary code styles.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class MarkupStyleMapper extends AbstractLexerStyler {

    public MarkupStyleMapper() {
    }

    @Override
    protected Lexer createLexer(final CharStream stream) {
        // Each call returns a new MarkupLexer over the given stream.
        return new MarkupLexer(stream);
    }

    @Override
    protected TokenStyle toStyle(final int type) {
        final TokenStyle style;

        // token types of MarkupLexer
        switch (type) {
            // Three types, 1, 9 and 20, map to TAG.
            case 1:
            case 9:
            case 20:
                style = TokenStyle.TAG;
                break;

            case 2:
            case 23:
            case 24:
                style = TokenStyle.COMMENT;
                break;

            case 3:
            case 12:
            case 22:
                style = TokenStyle.CODE;
                break;

            case 4:
            case 8:
            case 11:
            case 14:
            case 16:
                style = TokenStyle.PUNCTUATION;
                break;

            case 5:
            case 21:
                style = TokenStyle.PLAIN_TEXT;
                break;

            // WHITESPACE takes four types, including 29, the highest number that has a case.
            case 6:
            case 10:
            case 15:
            case 29:
                style = TokenStyle.WHITESPACE;
                break;

            case 7:
                style = TokenStyle.ESCAPE;
                break;

            case 13:
                style = TokenStyle.ATTRIB_NAME;
                break;

            // Types 17 and 18 both map to ATTRIB_VALUE, while 13 alone is ATTRIB_NAME.
            case 17:
            case 18:
                style = TokenStyle.ATTRIB_VALUE;
                break;

            case 25:
                style = TokenStyle.STRING;
                break;

            case 26:
                style = TokenStyle.LITERAL;
                break;

            case 27:
                style = TokenStyle.KEYWORD;
                break;

            case 28:
                style = TokenStyle.IDENTIFIER;
                break;

            // Type 19 is the only number from 1 to 29 without a case, so it gives INVALID, as do
            // 0, -1 and anything above 29.
            default:
                style = TokenStyle.INVALID;
        }

        return style;
    }
}
