/*
 * Highlights Kotlin source with KotlinLexer, turning each token type into a style for the
 * inherited highlight loop; most string-related types share STRING, with escapes and interpolation
 * picked out.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class KotlinStyler extends AbstractLexerStyler {

	public KotlinStyler() {
	}

	@Override
	protected Lexer createLexer(final CharStream inputStream) {
		return new KotlinLexer(inputStream);
	}

	@Override
	protected TokenStyle toStyle(final int tokenType) {
		// Types 11, 14, 16, 21 and 22 appear in no case, so like any other unlisted value they are
		// styled INVALID.
		return switch (tokenType) {
			// @formatter:off
			case 1 -> TokenStyle.PRAGMA_SHEBANG;
			case 2, 3, 4, 5, 6, 7, 8, 23, 24, 26, 28, 29, 31, 33, 36, 38, 39, 40,
				41 -> TokenStyle.STRING;
			case 9, 25, 27, 32, 35 -> TokenStyle.ESCAPE;
			case 10 -> TokenStyle.LITERAL;
			case 12 -> TokenStyle.PUNCTUATION;
			case 13 -> TokenStyle.TYPE;
			case 15 -> TokenStyle.KEYWORD;
			case 17 -> TokenStyle.IDENTIFIER;
			case 18, 19 -> TokenStyle.WHITESPACE;
			case 20 -> TokenStyle.COMMENT;
			case 30, 34, 37 -> TokenStyle.STRING_INTERPOLATION;
			default -> TokenStyle.INVALID;
			// @formatter:on
		};
	}
}
