/*
 * Highlights Groovy source with GroovyLexer through the inherited highlight loop, translating each
 * token type into a style with this switch.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class GroovyStyler extends AbstractLexerStyler {

	public GroovyStyler() {
	}

	@Override
	protected Lexer createLexer(final CharStream inputStream) {
		return new GroovyLexer(inputStream);
	}

	@Override
	protected TokenStyle toStyle(final int tokenType) {
		// Types 6 and 10 are named as INVALID on purpose; the default gives the same style to any
		// type not listed.
		return switch (tokenType) {
			// @formatter:off
			case 1 -> TokenStyle.COMMENT;
			case 2 -> TokenStyle.ANNOTATION;
			case 3 -> TokenStyle.KEYWORD;
			case 4, 7, 8 -> TokenStyle.STRING;
			case 5 -> TokenStyle.WHITESPACE;
			case 6, 10 -> TokenStyle.INVALID;
			case 9 -> TokenStyle.ESCAPE;

			default -> TokenStyle.INVALID;
			// @formatter:on
		};
	}
}
