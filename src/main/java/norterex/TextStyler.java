/*
 * Highlights plain text with TextLexer, mapping eight token types to comment, text, whitespace or
 * punctuation styles for the inherited highlight loop.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class TextStyler extends AbstractLexerStyler {

	public TextStyler() {
	}

	@Override
	protected Lexer createLexer(final CharStream inputStream) {
		return new TextLexer(inputStream);
	}

	@Override
	protected TokenStyle toStyle(final int tokenType) {
		// Four token types share COMMENT; any value outside 1 to 8 gives INVALID.
		return switch (tokenType) {
			// @formatter:off
			case 1, 3, 5, 6 -> TokenStyle.COMMENT;
			case 2, 7 -> TokenStyle.PLAIN_TEXT;
			case 4 -> TokenStyle.WHITESPACE;
			case 8 -> TokenStyle.PUNCTUATION;

			default -> TokenStyle.INVALID;
			// @formatter:on
		};
	}
}
