package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;
import org.jetbrains.annotations.NotNull;

/**
 * Base class for a lexer-only (no parser) implementation.
 * Only a single token type ID is used as styling tag.
 */
abstract class AbstractLexerStyler implements Styler {

	protected AbstractLexerStyler() {
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	/**
	 * Creates the lexer for a given input stream.
	 *
	 * @param inputStream Stream to create lexer for.
	 *
	 * @return The lexer instance.
	 */
	protected abstract Lexer createLexer(final CharStream inputStream);

	/**
	 * Converts a single token type value (= overall element type) to a style.
	 *
	 * @param tokenType Element type to translate.
	 *
	 * @return Style for the given element value
	 */
	protected abstract TokenStyle toStyle(int tokenType);

	/**
	 * Lexes through the given text and calls the given sink with
	 * a style tag for each token.
	 *
	 * @param text Text to lex.
	 * @param sink Sink to call to record token info.
	 *
	 * @return Always true.
	 */
	@Override
	public boolean highlight(@NotNull final String text, @NotNull final TokenSink sink) {
		final Lexer lexer = createLexer(CharStreams.fromString(text));
		lexer.removeErrorListeners();
		Token token;
		while ((token = lexer.nextToken()).getType() >= 0) {
			final TokenStyle style = toStyle(token.getType());
			sink.accept(token.getStartIndex(), token.getStopIndex(), style);
		}
		return true;
	}
}
