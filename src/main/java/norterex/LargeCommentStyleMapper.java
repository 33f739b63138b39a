/*
 * Pairs LargeCommentLexer with a lookup from its integer token types to TokenStyle values.
 * createLexer builds the lexer for a stream, and toStyle maps each reported type to delimiter,
 * content, interpolation, escape or ordinary code styles for strings and comments.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class LargeCommentStyleMapper extends AbstractLexerStyler {

    public LargeCommentStyleMapper() {
    }

    @Override
    protected Lexer createLexer(final CharStream stream) {
        // Each call returns a new LargeCommentLexer over the given stream.
        return new LargeCommentLexer(stream);
    }

    // CHECKSTYLE:OFF
    @Override
    protected TokenStyle toStyle(final int type) {
        final TokenStyle style;

        // token types of LargeCommentLexer
        switch (type) {
            case 1:
            case 11:
            case 39:
                style = TokenStyle.PRAGMA_SHEBANG;
                break;

            // Ten different types mark string starts and ends, so a new string form added to the
            // lexer needs its delimiter number added here.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 20:
            case 25:
            case 27:
            case 32:
            case 35:
                style = TokenStyle.STRING_START_END;
                break;

            case 7:
                style = TokenStyle.LITERAL;
                break;

            case 8:
                style = TokenStyle.PUNCTUATION;
                break;

            case 9:
                style = TokenStyle.TYPE;
                break;

            case 10:
                style = TokenStyle.KEYWORD;
                break;

            case 12:
                style = TokenStyle.IDENTIFIER;
                break;

            case 13:
                style = TokenStyle.WHITESPACE;
                break;

            // COMMENT_START_END covers 14, 15, 17 and 19, while 18 alone is COMMENT_CONTENT.
            case 14:
            case 15:
            case 17:
            case 19:
                style = TokenStyle.COMMENT_START_END;
                break;

            case 18:
                style = TokenStyle.COMMENT_CONTENT;
                break;

            case 21:
            case 26:
            case 28:
            case 33:
            case 36:
                style = TokenStyle.STRING_CONTENT;
                break;

            case 22:
            case 34:
                style = TokenStyle.STRING_INTERPOLATION;
                break;

            case 23:
            case 30:
            case 37:
                style = TokenStyle.ESCAPE;
                break;

            // Types 24, 31 and 38 are mapped to INVALID explicitly and get the same style the
            // default gives.
            case 24:
            case 31:
            case 38:
                style = TokenStyle.INVALID;
                break;

            // Types 16 and 29 have no case, so they land here with INVALID, as do 0, -1 and
            // anything above 39.
            default:
                style = TokenStyle.INVALID;
        }

        return style;
    }
    // CHECKSTYLE:ON
}
