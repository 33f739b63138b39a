/*
 * Pairs SimpleTypedLexer with a lookup from its integer token types to TokenStyle values.
 * createLexer supplies the lexer for a stream, and toStyle maps each of the ten reported types to
 * one style.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class SimpleTypedStyleMapper extends AbstractLexerStyler {

    public SimpleTypedStyleMapper() {
    }

    @Override
    protected Lexer createLexer(final CharStream stream) {
        // Each call returns a new SimpleTypedLexer over the given stream.
        return new SimpleTypedLexer(stream);
    }

    @Override
    protected TokenStyle toStyle(final int type) {
        final TokenStyle style;

        // token types of SimpleTypedLexer
        switch (type) {
            case 1:
                style = TokenStyle.STRING;
                break;

            case 2:
                style = TokenStyle.LITERAL;
                break;

            case 3:
                style = TokenStyle.PUNCTUATION;
                break;

            // Two separate types, 4 and 7, both map to IDENTIFIER.
            case 4:
            case 7:
                style = TokenStyle.IDENTIFIER;
                break;

            case 5:
                style = TokenStyle.TYPE;
                break;

            case 6:
                style = TokenStyle.KEYWORD;
                break;

            case 8:
                style = TokenStyle.WHITESPACE;
                break;

            // Comment types 9 and 10 share COMMENT.
            case 9:
            case 10:
                style = TokenStyle.COMMENT;
                break;

            // Every number from 1 to 10 has a case, so only outside values such as 0, 11 or -1
            // give INVALID.
            default:
                style = TokenStyle.INVALID;
        }

        return style;
    }
}
