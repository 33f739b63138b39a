/*
 * Pairs VariableLexer with a lookup from its integer token types to TokenStyle values. createLexer
 * builds the lexer for a stream, and toStyle maps each reported type to a style. The styles
 * separate comment and string delimiters from their content, and mark variables and parameters
 * apart from ordinary code.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class VariableParameterStyleMapper extends AbstractLexerStyler {

    public VariableParameterStyleMapper() {
    }

    @Override
    protected Lexer createLexer(final CharStream stream) {
        // Each call returns a new VariableLexer over the given stream.
        return new VariableLexer(stream);
    }

    @Override
    protected TokenStyle toStyle(final int type) {
        final TokenStyle style;

        // token types of VariableLexer
        switch (type) {
            // Four types, 1, 2, 12 and 14, mark comment starts and ends. Content types 13 and 15
            // sit between them.
            case 1:
            case 2:
            case 12:
            case 14:
                style = TokenStyle.COMMENT_START_END;
                break;

            case 3:
            case 4:
            case 16:
            case 18:
                style = TokenStyle.STRING_START_END;
                break;

            case 5:
                style = TokenStyle.WHITESPACE;
                break;

            case 6:
                style = TokenStyle.LITERAL;
                break;

            case 7:
                style = TokenStyle.KEYWORD;
                break;

            case 8:
                style = TokenStyle.IDENTIFIER;
                break;

            // Types 9 and 21 map to VARIABLE, which is kept apart from PARAMETER, used only for
            // 10.
            case 9:
            case 21:
                style = TokenStyle.VARIABLE;
                break;

            case 10:
                style = TokenStyle.PARAMETER;
                break;

            case 11:
                style = TokenStyle.PUNCTUATION;
                break;

            case 13:
            case 15:
                style = TokenStyle.COMMENT_CONTENT;
                break;

            case 17:
            case 22:
                style = TokenStyle.STRING_CONTENT;
                break;

            case 19:
                style = TokenStyle.ESCAPE;
                break;

            // Type 20 is mapped to INVALID explicitly and gets the same style as the default.
            case 20:
                style = TokenStyle.INVALID;
                break;

            // Every number from 1 to 22 has a case, so only values outside that range, such as 0,
            // 23 or -1, give INVALID.
            default:
                style = TokenStyle.INVALID;
        }

        return style;
    }
}
