/*
 * Highlights manifest files with ManifestLexer, mapping six token types to styles the inherited
 * highlight loop passes to the sink.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class ManifestStyler extends AbstractLexerStyler {

	public ManifestStyler() {
	}

	@Override
	protected Lexer createLexer(final CharStream inputStream) {
		return new ManifestLexer(inputStream);
	}

	@Override
	protected TokenStyle toStyle(final int tokenType) {
		// Types 5 and 6 are both comments, and every other unlisted value is styled INVALID.
		return switch (tokenType) {
			// @formatter:off
			case 1 -> TokenStyle.LITERAL;
			case 2 -> TokenStyle.PUNCTUATION;
			case 3 -> TokenStyle.IDENTIFIER;
			case 4 -> TokenStyle.WHITESPACE;
			case 5, 6 -> TokenStyle.COMMENT;

			default -> TokenStyle.INVALID;
			// @formatter:on
		};
	}
}
