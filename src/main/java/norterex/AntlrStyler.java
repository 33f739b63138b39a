/*
 * Highlights ANTLR grammar text by pairing AntlrLexer with a fixed table from token type IDs to
 * styles; the inherited highlight loop builds a fresh lexer for each call and asks toStyle about
 * every token before the end-of-input token.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class AntlrStyler extends AbstractLexerStyler {

	public AntlrStyler() {
	}

	@Override
	protected Lexer createLexer(final CharStream inputStream) {
		return new AntlrLexer(inputStream);
	}

	@Override
	protected TokenStyle toStyle(final int tokenType) {
		// Several token types share one style, and any type not listed here falls through to
		// INVALID.
		return switch (tokenType) {
			//@formatter:off
			case 1, 2, 12, 13, 16, 17 -> TokenStyle.STRING;
			case 3, 20, 21, 22, 23, 24, 27, 28 -> TokenStyle.CODE;
			case 4 -> TokenStyle.LITERAL;
			case 5 -> TokenStyle.PUNCTUATION;
			case 6 -> TokenStyle.KEYWORD;
			case 7 -> TokenStyle.IDENTIFIER;
			case 8, 25 -> TokenStyle.WHITESPACE;
			case 9, 10, 26 -> TokenStyle.COMMENT;
			case 14, 18 -> TokenStyle.ESCAPE;
			case 15, 19 -> TokenStyle.INVALID;
				default -> TokenStyle.INVALID;
			// @formatter:on
		};
	}
}
