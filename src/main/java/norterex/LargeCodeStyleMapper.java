/*
 * Pairs LargeCodeLexer with a lookup from its many integer token types to TokenStyle values.
 * createLexer supplies the lexer for a stream, and toStyle folds about seventy numeric types into
 * a few styles. Most types go to STRING, VARIABLE or PUNCTUATION.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class LargeCodeStyleMapper extends AbstractLexerStyler {

    public LargeCodeStyleMapper() {
    }

    @Override
    protected Lexer createLexer(final CharStream stream) {
        // Each call returns a new LargeCodeLexer over the given stream.
        return new LargeCodeLexer(stream);
    }

    @Override
    protected TokenStyle toStyle(final int type) {
        final TokenStyle style;

        // token types of LargeCodeLexer
        switch (type) {
            case 1:
                style = TokenStyle.PRAGMA_SHEBANG;
                break;

            case 2:
                style = TokenStyle.COMMENT;
                break;

            case 3:
                style = TokenStyle.CODE;
                break;

            case 4:
                style = TokenStyle.KEYWORD;
                break;

            // Escape types are spread through the numbering as 5, 30, 61 and 69, so a search for
            // one escape case does not find the others nearby.
            case 5:
            case 30:
            case 61:
            case 69:
                style = TokenStyle.ESCAPE;
                break;

            case 7:
            case 8:
            case 21:
            case 22:
            case 23:
            case 29:
            case 33:
            case 34:
            case 42:
            case 47:
            case 57:
                style = TokenStyle.VARIABLE;
                break;

            // STRING takes 22 token types, the largest group in this table.
            case 9:
            case 10:
            case 11:
            case 12:
            case 24:
            case 31:
            case 32:
            case 35:
            case 36:
            case 37:
            case 39:
            case 40:
            case 41:
            case 44:
            case 45:
            case 46:
            case 48:
            case 49:
            case 54:
            case 58:
            case 59:
            case 70:
                style = TokenStyle.STRING;
                break;

            case 14:
            case 20:
            case 25:
            case 28:
            case 43:
            case 50:
            case 51:
            case 56:
            case 62:
            case 66:
            case 67:
            case 68:
                style = TokenStyle.PUNCTUATION;
                break;

            // LITERAL and IDENTIFIER each take four types, and they follow the same spacing, such
            // as 16 and 17 or 63 and 64.
            case 16:
            case 27:
            case 52:
            case 63:
                style = TokenStyle.LITERAL;
                break;

            case 17:
            case 26:
            case 53:
            case 64:
                style = TokenStyle.IDENTIFIER;
                break;

            case 18:
            case 19:
            case 55:
            case 65:
                style = TokenStyle.WHITESPACE;
                break;

            // Types 6, 13, 15, 38 and 60 have no case and give INVALID here, as does anything
            // above 70 or the end-of-file type -1.
            default:
                style = TokenStyle.INVALID;
        }

        return style;
    }
}
