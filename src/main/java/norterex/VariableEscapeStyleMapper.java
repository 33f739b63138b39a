/*
 * Pairs VariableEscapeLexer with a lookup from its integer token types to TokenStyle values.
 * createLexer supplies the lexer for a stream, and toStyle maps each reported type to a style. The
 * styles separate comment and string delimiters from their content, and also cover variables,
 * escapes and ordinary code.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class VariableEscapeStyleMapper extends AbstractLexerStyler {

    public VariableEscapeStyleMapper() {
    }

    @Override
    protected Lexer createLexer(final CharStream stream) {
        // Each call returns a new VariableEscapeLexer over the given stream.
        return new VariableEscapeLexer(stream);
    }

    @Override
    protected TokenStyle toStyle(final int type) {
        final TokenStyle style;

        // token types of VariableEscapeLexer
        switch (type) {
            case 1:
                style = TokenStyle.PRAGMA_SHEBANG;
                break;

            // Types 2 and 12 mark comment starts and ends. Type 13, in between, is the comment
            // content.
            case 2:
            case 12:
                style = TokenStyle.COMMENT_START_END;
                break;

            case 3:
                style = TokenStyle.WHITESPACE;
                break;

            // Types 4 and 14 mark string starts and ends. Type 15 is the string content.
            case 4:
            case 14:
                style = TokenStyle.STRING_START_END;
                break;

            case 5:
                style = TokenStyle.LITERAL;
                break;

            case 6:
                style = TokenStyle.KEYWORD;
                break;

            case 7:
                style = TokenStyle.IDENTIFIER;
                break;

            case 8:
                style = TokenStyle.VARIABLE;
                break;

            case 10:
            case 16:
                style = TokenStyle.ESCAPE;
                break;

            case 11:
                style = TokenStyle.PUNCTUATION;
                break;

            case 13:
                style = TokenStyle.COMMENT_CONTENT;
                break;

            case 15:
                style = TokenStyle.STRING_CONTENT;
                break;

            // Type 17 is mapped to INVALID explicitly, which matches what the default returns.
            case 17:
                style = TokenStyle.INVALID;
                break;

            // Type 9 is the only number from 1 to 17 without a case. It gives INVALID here, as do
            // 0, -1 and anything above 17.
            default:
                style = TokenStyle.INVALID;
        }

        return style;
    }
}
