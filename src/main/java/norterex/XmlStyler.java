/*
 * Highlights XML with XmlLexer, mapping each token type to a style for the inherited highlight
 * loop, with comments and strings split into delimiter and content parts.
 */
package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class XmlStyler extends AbstractLexerStyler {

	public XmlStyler() {
	}

	@Override
	protected Lexer createLexer(final CharStream inputStream) {
		return new XmlLexer(inputStream);
	}

	@Override
	protected TokenStyle toStyle(final int tokenType) {
		// Type 3 is named as INVALID on purpose; the default gives the same style to any value
		// outside 1 to 18.
		return switch (tokenType) {
			// @formatter:off
			case 1, 6 -> TokenStyle.TAG;
			case 2 -> TokenStyle.COMMENT_START_END;
			case 3 -> TokenStyle.INVALID;
			case 4 -> TokenStyle.WHITESPACE;
			case 5 -> TokenStyle.COMMENT_CONTENT;
			case 7, 8, 15, 16 -> TokenStyle.STRING_START_END;
			case 9, 14, 18 -> TokenStyle.ESCAPE;
			case 10, 17 -> TokenStyle.STRING_CONTENT;
			case 11 -> TokenStyle.ATTRIB_NAME;
			case 12 -> TokenStyle.PUNCTUATION;
			case 13 -> TokenStyle.ATTRIB_VALUE;
			default -> TokenStyle.INVALID;
			// @formatter:on
		};
	}
}
