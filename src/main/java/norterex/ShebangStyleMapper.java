/*
 * Pairs ShebangLexer with a lookup from its integer token types to TokenStyle values. createLexer
 * supplies the lexer for a stream, and toStyle maps each of the ten reported types to one style,
 * TYPE among them.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class ShebangStyleMapper extends AbstractLexerStyler {

    public ShebangStyleMapper() {
    }

    @Override
    protected Lexer createLexer(final CharStream stream) {
        // Each call returns a new ShebangLexer over the given stream.
        return new ShebangLexer(stream);
    }

    @Override
    protected TokenStyle toStyle(final int type) {
        final TokenStyle style;

        // token types of ShebangLexer
        switch (type) {
            case 1:
                style = TokenStyle.PRAGMA_SHEBANG;
                break;

            case 2:
                style = TokenStyle.STRING;
                break;

            case 3:
                style = TokenStyle.LITERAL;
                break;

            case 4:
                style = TokenStyle.PUNCTUATION;
                break;

            case 5:
                style = TokenStyle.TYPE;
                break;

            case 6:
                style = TokenStyle.KEYWORD;
                break;

            case 7:
                style = TokenStyle.IDENTIFIER;
                break;

            case 8:
                style = TokenStyle.WHITESPACE;
                break;

            // Two comment types, 9 and 10, share COMMENT.
            case 9:
            case 10:
                style = TokenStyle.COMMENT;
                break;

            // Every number from 1 to 10 has a case, so only values outside that range, such as 0,
            // 11 or -1, give INVALID.
            default:
                style = TokenStyle.INVALID;
        }

        return style;
    }
}
