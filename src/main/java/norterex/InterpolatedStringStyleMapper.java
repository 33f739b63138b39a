/*
 * Pairs InterpolatedStringLexer with a lookup from its integer token types to TokenStyle values.
 * createLexer supplies the lexer for a stream, and toStyle sorts each reported type into string
 * delimiters, string content, interpolation, comment parts or ordinary code styles.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class InterpolatedStringStyleMapper extends AbstractLexerStyler {

    public InterpolatedStringStyleMapper() {
    }

    @Override
    protected Lexer createLexer(final CharStream stream) {
        // Each call returns a new InterpolatedStringLexer over the given stream.
        return new InterpolatedStringLexer(stream);
    }

    @Override
    protected TokenStyle toStyle(final int type) {
        final TokenStyle style;

        // token types of InterpolatedStringLexer
        switch (type) {
            // Four different types, 1, 2, 15 and 19, all map to STRING_START_END.
            case 1:
            case 2:
            case 15:
            case 19:
                style = TokenStyle.STRING_START_END;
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

            case 8:
            case 9:
            case 13:
                style = TokenStyle.COMMENT_START_END;
                break;

            // Type 10 is mapped to INVALID explicitly. Type 11 has no case and reaches the same
            // style through the default.
            case 10:
                style = TokenStyle.INVALID;
                break;

            case 12:
            case 14:
                style = TokenStyle.COMMENT_CONTENT;
                break;

            case 16:
            case 21:
                style = TokenStyle.ESCAPE;
                break;

            // Types 17, 20 and 23 map to STRING_INTERPOLATION, which is kept separate from the
            // STRING_CONTENT used for 18 and 22.
            case 17:
            case 20:
            case 23:
                style = TokenStyle.STRING_INTERPOLATION;
                break;

            case 18:
            case 22:
                style = TokenStyle.STRING_CONTENT;
                break;

            // Numbers above 23, together with 0, 11 and -1, give INVALID.
            default:
                style = TokenStyle.INVALID;
        }

        return style;
    }
}
