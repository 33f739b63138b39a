/*
 * Pairs ParameterStringLexer with a lookup from its integer token types to TokenStyle values.
 * createLexer supplies the lexer for a stream, and toStyle maps each reported type to a style. The
 * styles separate string delimiters, string content and escapes from parameters and ordinary code.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class ParameterStringStyleMapper extends AbstractLexerStyler {

    public ParameterStringStyleMapper() {
    }

    @Override
    protected Lexer createLexer(final CharStream stream) {
        // Each call returns a new ParameterStringLexer over the given stream.
        return new ParameterStringLexer(stream);
    }

    @Override
    protected TokenStyle toStyle(final int type) {
        final TokenStyle style;

        // token types of ParameterStringLexer
        switch (type) {
            case 1:
                style = TokenStyle.PRAGMA_SHEBANG;
                break;

            case 2:
                style = TokenStyle.STRING;
                break;

            // Type 3 is the only one that maps to PARAMETER.
            case 3:
                style = TokenStyle.PARAMETER;
                break;

            // Types 4, 5, 15 and 19 all map to STRING_START_END. Type 2 instead gets the plain
            // STRING style.
            case 4:
            case 5:
            case 15:
            case 19:
                style = TokenStyle.STRING_START_END;
                break;

            case 6:
                style = TokenStyle.LITERAL;
                break;

            case 7:
                style = TokenStyle.PUNCTUATION;
                break;

            case 8:
                style = TokenStyle.TYPE;
                break;

            case 9:
                style = TokenStyle.KEYWORD;
                break;

            case 10:
                style = TokenStyle.IDENTIFIER;
                break;

            case 11:
                style = TokenStyle.WHITESPACE;
                break;

            case 12:
            case 13:
                style = TokenStyle.COMMENT;
                break;

            case 16:
                style = TokenStyle.STRING_CONTENT;
                break;

            case 17:
            case 20:
                style = TokenStyle.ESCAPE;
                break;

            // Types 18 and 21 are mapped to INVALID explicitly and get the same result as the
            // default.
            case 18:
            case 21:
                style = TokenStyle.INVALID;
                break;

            // Type 14 is the only number from 1 to 21 without a case. It gives INVALID here, as do
            // 0, -1 and anything above 21.
            default:
                style = TokenStyle.INVALID;
        }

        return style;
    }
}
