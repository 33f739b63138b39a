/*
 * Highlights shell scripts with BashLexer, giving each token type its own style for the inherited
 * highlight loop, which emits one style per token.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class BashStyler extends AbstractLexerStyler {

	public BashStyler() {
	}

	@Override
	protected Lexer createLexer(final CharStream inputStream) {
		return new BashLexer(inputStream);
	}

	@Override
	protected TokenStyle toStyle(final int tokenType) {
		// Types 2 and 12 give PARAMETER and types 3 and 13 give VARIABLE; any other unlisted type,
		// 10 included, ends up INVALID.
		return switch (tokenType) {
			// @formatter:off
			case 1 -> TokenStyle.COMMENT;
			case 2, 12 -> TokenStyle.PARAMETER;
			case 3, 13 -> TokenStyle.VARIABLE;
			case 4, 11, 14 -> TokenStyle.STRING;
			case 5 -> TokenStyle.LITERAL;
			case 6 -> TokenStyle.PUNCTUATION;
			case 7 -> TokenStyle.KEYWORD;
			case 8 -> TokenStyle.IDENTIFIER;
			case 9 -> TokenStyle.WHITESPACE;

			default -> TokenStyle.INVALID;
			// @formatter:on
		};
	}
}
