/*
 * Highlights Java source with JavaLexer and maps each token type to a style for the inherited
 * highlight loop, splitting strings and comments into delimiter and content parts so each can be
 * styled separately.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class JavaStyler extends AbstractLexerStyler {

	public JavaStyler() {
	}

	@Override
	protected Lexer createLexer(final CharStream inputStream) {
		return new JavaLexer(inputStream);
	}

	@Override
	protected TokenStyle toStyle(final int tokenType) {
		// Delimiter, content, interpolation and escape types come in separate groups, so a new
		// string kind needs an entry in each group.
		return switch (tokenType) {
			// @formatter:off
			case 1, 2, 3, 4, 5, 20, 26, 32, 38, 44 -> TokenStyle.STRING_START_END;
			case 6 -> TokenStyle.LITERAL;
			case 7 -> TokenStyle.PUNCTUATION;
			case 8 -> TokenStyle.TYPE;
			case 9 -> TokenStyle.KEYWORD;
			case 10 -> TokenStyle.ANNOTATION;
			case 11 -> TokenStyle.IDENTIFIER;
			case 12 -> TokenStyle.WHITESPACE;
			// Types 13, 14, 16 and 18 mark comment edges and 17 and 19 the text inside; 15 is not
			// listed and so gives INVALID.
			case 13, 14, 16, 18 -> TokenStyle.COMMENT_START_END;
			case 17, 19 -> TokenStyle.COMMENT_CONTENT;
			case 21, 27, 33, 39, 45 -> TokenStyle.STRING_CONTENT;
			case 22, 23, 28, 29, 34, 35, 40, 41, 46 -> TokenStyle.STRING_INTERPOLATION;
			case 24, 30, 36, 42 -> TokenStyle.ESCAPE;

			default -> TokenStyle.INVALID;
			// @formatter:on
		};
	}
}
