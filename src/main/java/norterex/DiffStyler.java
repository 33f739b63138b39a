/*
 * Highlights diff text with DiffLexer, mapping six token types to styles that the inherited
 * highlight loop sends to the sink for each token.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class DiffStyler extends AbstractLexerStyler {

	public DiffStyler() {
	}

	@Override
	protected Lexer createLexer(final CharStream inputStream) {
		return new DiffLexer(inputStream);
	}

	@Override
	protected TokenStyle toStyle(final int tokenType) {
		// Any token type outside 1 to 6 falls to the default and is styled INVALID.
		return switch (tokenType) {
			// @formatter:off
			case 1 -> TokenStyle.COMMENT;
			case 2 -> TokenStyle.STRING;
			case 3 -> TokenStyle.LITERAL;
			case 4 -> TokenStyle.PUNCTUATION;
			case 5 -> TokenStyle.IDENTIFIER;
			case 6 -> TokenStyle.WHITESPACE;

			default -> TokenStyle.INVALID;
			// @formatter:on
		};
	}
}
