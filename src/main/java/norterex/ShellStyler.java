/*
 * Highlights shell scripts with ShellLexer, turning each token type into a style for the inherited
 * highlight loop, including a separate style for shebang lines.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class ShellStyler extends AbstractLexerStyler {

	public ShellStyler() {
	}

	@Override
	protected Lexer createLexer(final CharStream inputStream) {
		return new ShellLexer(inputStream);
	}

	@Override
	protected TokenStyle toStyle(final int tokenType) {
		// Types 13, 17 and 20 are listed as INVALID explicitly, and the default gives the same
		// style to any value not covered.
		return switch (tokenType) {
			// @formatter:off
			case 1 -> TokenStyle.PRAGMA_SHEBANG;
			case 2, 3, 4, 14, 15, 18 -> TokenStyle.STRING;
			case 5 -> TokenStyle.LITERAL;
			case 6 -> TokenStyle.PUNCTUATION;
			case 7 -> TokenStyle.TYPE;
			case 8 -> TokenStyle.KEYWORD;
			case 9 -> TokenStyle.IDENTIFIER;
			case 10 -> TokenStyle.WHITESPACE;
			case 11, 12 -> TokenStyle.COMMENT;
			case 13, 17, 20 -> TokenStyle.INVALID;
			case 16, 19 -> TokenStyle.ESCAPE;

			default -> TokenStyle.INVALID;
			// @formatter:on
		};
	}
}
