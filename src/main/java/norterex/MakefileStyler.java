/*
 * Highlights makefiles with MakefileLexer and maps each token type to a style for the inherited
 * highlight loop.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class MakefileStyler extends AbstractLexerStyler {

	public MakefileStyler() {
	}

	@Override
	protected Lexer createLexer(final CharStream inputStream) {
		return new MakefileLexer(inputStream);
	}

	@Override
	protected TokenStyle toStyle(final int tokenType) {
		// Types 1 and 2 both give COMMENT; any type outside 1 to 8 falls through to INVALID.
		return switch (tokenType) {
			// @formatter:off
			case 1, 2 -> TokenStyle.COMMENT;
			case 3 -> TokenStyle.STRING;
			case 4 -> TokenStyle.LITERAL;
			case 5 -> TokenStyle.KEYWORD;
			case 6 -> TokenStyle.IDENTIFIER;
			case 7 -> TokenStyle.WHITESPACE;
			case 8 -> TokenStyle.PUNCTUATION;

			default -> TokenStyle.INVALID;
			// @formatter:on
		};
	}
}
