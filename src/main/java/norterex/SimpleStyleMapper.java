/*
 * Pairs SimpleLexer with a lookup from its integer token types to TokenStyle values. createLexer
 * builds the lexer for a stream, and toStyle maps each of the nine reported types to one style.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class SimpleStyleMapper extends AbstractLexerStyler {

    public SimpleStyleMapper() {
    }

    @Override
    protected Lexer createLexer(final CharStream stream) {
        // Each call returns a new SimpleLexer over the given stream.
        return new SimpleLexer(stream);
    }

    @Override
    protected TokenStyle toStyle(final int type) {
        final TokenStyle style;

        // token types of SimpleLexer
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
                style = TokenStyle.KEYWORD;
                break;

            case 6:
                style = TokenStyle.IDENTIFIER;
                break;

            case 7:
                style = TokenStyle.WHITESPACE;
                break;

            // Comment types 8 and 9 share COMMENT.
            case 8:
            case 9:
                style = TokenStyle.COMMENT;
                break;

            // Every number from 1 to 9 has a case. Anything else, such as 10 or -1, gives INVALID.
            default:
                style = TokenStyle.INVALID;
        }

        return style;
    }
}
