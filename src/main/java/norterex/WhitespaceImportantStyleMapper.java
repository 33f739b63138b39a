/*
 * Pairs WhitespaceImportantLexer with a lookup from its integer token types to TokenStyle values.
 * createLexer supplies the lexer for a stream, and toStyle maps each of the eleven reported types
 * to one style. The styles tell meaningful whitespace apart from ordinary whitespace.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class WhitespaceImportantStyleMapper extends AbstractLexerStyler {

    public WhitespaceImportantStyleMapper() {
    }

    @Override
    protected Lexer createLexer(final CharStream stream) {
        // Each call returns a new WhitespaceImportantLexer over the given stream.
        return new WhitespaceImportantLexer(stream);
    }

    @Override
    protected TokenStyle toStyle(final int type) {
        final TokenStyle style;

        // token types of WhitespaceImportantLexer
        switch (type) {
            case 1:
                style = TokenStyle.PRAGMA_SHEBANG;
                break;

            // Comment types 2 and 3 share COMMENT.
            case 2:
            case 3:
                style = TokenStyle.COMMENT;
                break;

            case 4:
                style = TokenStyle.STRING;
                break;

            case 5:
                style = TokenStyle.LITERAL;
                break;

            case 6:
                style = TokenStyle.PUNCTUATION;
                break;

            case 7:
                style = TokenStyle.TYPE;
                break;

            case 8:
                style = TokenStyle.KEYWORD;
                break;

            case 9:
                style = TokenStyle.IDENTIFIER;
                break;

            // Type 10 is the only one that maps to WHITESPACE_IMPORTANT. Swapping 10 and 11 here
            // would reverse which whitespace counts as meaningful.
            case 10:
                style = TokenStyle.WHITESPACE_IMPORTANT;
                break;

            case 11:
                style = TokenStyle.WHITESPACE;
                break;

            // Every number from 1 to 11 has a case, so only values such as 0, 12 or -1 give
            // INVALID.
            default:
                style = TokenStyle.INVALID;
        }

        return style;
    }
}
