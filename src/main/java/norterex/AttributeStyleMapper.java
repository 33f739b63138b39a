/*
 * Pairs AttributeLexer with a lookup from its integer token types to TokenStyle values.
 * createLexer supplies a lexer for a given character stream, and toStyle classifies each numeric
 * type that lexer reports.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class AttributeStyleMapper extends AbstractLexerStyler {

    public AttributeStyleMapper() {
    }

    @Override
    protected Lexer createLexer(final CharStream stream) {
        // Each call returns a new AttributeLexer over the stream it is given.
        return new AttributeLexer(stream);
    }

    @Override
    protected TokenStyle toStyle(final int type) {
        final TokenStyle style;

        // token types of AttributeLexer
        switch (type) {
            case 1:
                style = TokenStyle.COMMENT;
                break;

            // Three different token types, 2, 6 and 8, all map to WHITESPACE.
            case 2:
            case 6:
            case 8:
                style = TokenStyle.WHITESPACE;
                break;

            case 3:
                style = TokenStyle.ATTRIB_NAME;
                break;

            case 4:
                style = TokenStyle.ESCAPE;
                break;

            case 5:
                style = TokenStyle.PUNCTUATION;
                break;

            case 9:
                style = TokenStyle.ATTRIB_VALUE;
                break;

            // Any number without a case, such as 7 or ANTLR's end-of-file type -1, yields INVALID.
            default:
                style = TokenStyle.INVALID;
        }

        return style;
    }
}
