/*
 * Pairs MinimalLexer with a lookup from its integer token types to TokenStyle values. createLexer
 * builds the lexer for a stream, and toStyle maps each reported type to one style.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class MinimalStyleMapper extends AbstractLexerStyler {

    public MinimalStyleMapper() {
    }

    @Override
    protected Lexer createLexer(final CharStream stream) {
        // Each call returns a new MinimalLexer over the given stream.
        return new MinimalLexer(stream);
    }

    @Override
    protected TokenStyle toStyle(final int type) {
        final TokenStyle style;

        // token types of MinimalLexer
        switch (type) {
            case 1:
                style = TokenStyle.COMMENT;
                break;

            case 2:
            case 8:
                style = TokenStyle.WHITESPACE;
                break;

            // Four types, 3, 4, 10 and 11, all map to STRING.
            case 3:
            case 4:
            case 10:
            case 11:
                style = TokenStyle.STRING;
                break;

            case 5:
                style = TokenStyle.LITERAL;
                break;

            case 6:
                style = TokenStyle.IDENTIFIER;
                break;

            case 7:
                style = TokenStyle.PUNCTUATION;
                break;

            case 12:
                style = TokenStyle.ESCAPE;
                break;

            // Type 13 is mapped to INVALID explicitly, which matches what the default returns.
            case 13:
                style = TokenStyle.INVALID;
                break;

            // Type 9 is the only number from 1 to 13 without a case. It gives INVALID here, as do
            // 0, -1 and 14 or more.
            default:
                style = TokenStyle.INVALID;
        }

        return style;
    }
}
