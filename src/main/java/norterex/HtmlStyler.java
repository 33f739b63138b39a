/*
 * Highlights HTML with HtmlLexer, whose many token types collapse here into a few styles such as
 * tags, attribute names and values, text and strings for the inherited highlight loop.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class HtmlStyler extends AbstractLexerStyler {

	public HtmlStyler() {
	}

	@Override
	protected Lexer createLexer(final CharStream inputStream) {
		return new HtmlLexer(inputStream);
	}

	@Override
	protected TokenStyle toStyle(final int tokenType) {
		// Each style gathers several token types, so adding a lexer type means adding it to one of
		// these lists, or it falls to INVALID.
		return switch (tokenType) {
			// @formatter:off
			case 1, 2, 3, 5, 11, 22, 24, 31, 38 -> TokenStyle.TAG;
			case 4 -> TokenStyle.COMMENT;
			case 6, 13, 15, 17, 26, 33, 40 -> TokenStyle.PUNCTUATION;
			case 7, 8, 23, 28, 35, 41 -> TokenStyle.PLAIN_TEXT;
			case 9, 27, 42 -> TokenStyle.LITERAL;
			case 12, 16, 20, 30, 37, 43 -> TokenStyle.WHITESPACE;
			case 14 -> TokenStyle.ATTRIB_NAME;
			case 18, 19 -> TokenStyle.ATTRIB_VALUE;
			case 25, 32, 39 -> TokenStyle.STRING;

			default -> TokenStyle.INVALID;
			// @formatter:on
		};
	}
}
