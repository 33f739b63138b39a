/*
 * Highlights Swift source with SwiftLexer, mapping its token types to styles that the inherited
 * highlight loop hands to the sink for each token.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class SwiftStyler extends AbstractLexerStyler {

	public SwiftStyler() {
	}

	@Override
	protected Lexer createLexer(final CharStream inputStream) {
		return new SwiftLexer(inputStream);
	}

	@Override
	protected TokenStyle toStyle(final int tokenType) {
		// Type 8 is absent from the cases, so like 0 or any value above 10 it is styled INVALID.
		return switch (tokenType) {
			// @formatter:off
			case 1, 10 -> TokenStyle.WHITESPACE;
			case 2 -> TokenStyle.COMMENT;
			case 3 -> TokenStyle.STRING;
			case 4 -> TokenStyle.LITERAL;
			case 5 -> TokenStyle.PUNCTUATION;
			case 6 -> TokenStyle.KEYWORD;
			case 7 -> TokenStyle.IDENTIFIER;
			case 9 -> TokenStyle.STRING_INTERPOLATION;
			default -> TokenStyle.INVALID;
			// @formatter:on
		};
	}
}
