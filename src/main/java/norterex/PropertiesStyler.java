/*
 * Highlights properties files with PropertiesLexer, mapping seven token types to styles that the
 * inherited highlight loop sends to the sink.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class PropertiesStyler extends AbstractLexerStyler {

	public PropertiesStyler() {
	}

	@Override
	protected Lexer createLexer(final CharStream inputStream) {
		return new PropertiesLexer(inputStream);
	}

	@Override
	protected TokenStyle toStyle(final int tokenType) {
		// Types 1 to 7 each have one style; any other value falls through to the default and is
		// styled INVALID.
		return switch (tokenType) {
			// @formatter:off
			case 1 -> TokenStyle.STRING;
			case 2 -> TokenStyle.LITERAL;
			case 3 -> TokenStyle.PUNCTUATION;
			case 4 -> TokenStyle.KEYWORD;
			case 5 -> TokenStyle.IDENTIFIER;
			case 6 -> TokenStyle.WHITESPACE;
			case 7 -> TokenStyle.COMMENT;

			default -> TokenStyle.INVALID;
			// @formatter:on
		};
	}
}
