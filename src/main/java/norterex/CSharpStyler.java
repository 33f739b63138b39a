/*
 * Highlights C# source with CSharpLexer and maps each token type to a style for the inherited
 * highlight loop; string tokens are split so that delimiters and content can be styled apart.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class CSharpStyler extends AbstractLexerStyler {

	public CSharpStyler() {
	}

	@Override
	protected Lexer createLexer(final CharStream inputStream) {
		return new CSharpLexer(inputStream);
	}

	@Override
	protected TokenStyle toStyle(final int tokenType) {
		// Types 1, 12, 16 and 18 are styled as string start or end, while 13 and 17 are the
		// content between them; 15, 20 and every unlisted type give INVALID.
		return switch (tokenType) {
			// @formatter:off
			case 1, 12, 16, 18 -> TokenStyle.STRING_START_END;
			case 2 -> TokenStyle.STRING;
			case 3 -> TokenStyle.LITERAL;
			case 4 -> TokenStyle.PUNCTUATION;
			case 5 -> TokenStyle.TYPE;
			case 6 -> TokenStyle.KEYWORD;
			case 7 -> TokenStyle.IDENTIFIER;
			case 8 -> TokenStyle.WHITESPACE;
			case 9, 10 -> TokenStyle.COMMENT;
			case 13, 17 -> TokenStyle.STRING_CONTENT;
			case 14, 19 -> TokenStyle.ESCAPE;
			case 15, 20 -> TokenStyle.INVALID;

			default -> TokenStyle.INVALID;
			// @formatter:on
		};
	}
}
