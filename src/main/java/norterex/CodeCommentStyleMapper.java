/*
 * Pairs CodeCommentLexer with a lookup from its integer token types to TokenStyle values.
 * createLexer builds the lexer for a character stream, and toStyle turns each numeric type that
 * lexer reports into a style.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class CodeCommentStyleMapper extends AbstractLexerStyler {

    public CodeCommentStyleMapper() {
    }

    @Override
    protected Lexer createLexer(final CharStream stream) {
        // Each call returns a new CodeCommentLexer over the given stream.
        return new CodeCommentLexer(stream);
    }

    @Override
    protected TokenStyle toStyle(final int type) {
        final TokenStyle style;

        // token types of CodeCommentLexer
        switch (type) {
            case 1:
                style = TokenStyle.CODE;
                break;

            case 2:
                style = TokenStyle.STRING;
                break;

            case 3:
                style = TokenStyle.LITERAL;
                break;

            case 4:
                style = TokenStyle.KEYWORD;
                break;

            case 5:
                style = TokenStyle.IDENTIFIER;
                break;

            case 6:
                style = TokenStyle.WHITESPACE;
                break;

            // Two separate comment token types, 7 and 8, share the COMMENT style.
            case 7:
            case 8:
                style = TokenStyle.COMMENT;
                break;

            case 9:
                style = TokenStyle.PUNCTUATION;
                break;

            // Only 1 through 9 have cases; 0, 10 or -1 land here and give INVALID.
            default:
                style = TokenStyle.INVALID;
        }

        return style;
    }
}
