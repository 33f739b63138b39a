/*
 * WordSource decorator that blanks out path-like and dotted tokens before handing the text to the
 * wrapped source.
 */
package norterex;

import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;

public class FilteringWordSource implements WordSource {
	private final WordSource delegate;

	public FilteringWordSource(@NotNull final WordSource delegate) {
		this.delegate = delegate;
	}

	@Override
	public List tokenize(final String text) {
		final StringBuilder builder = new StringBuilder();
		// Delimiters are returned as tokens, so the rebuilt text keeps its spacing and the
		// positions of the remaining words.
		for (final String word : Collections.list(new StringTokenizer(text, " \t\n", true)).stream().map(String::valueOf).toList()) {
			// A token containing a slash, or a dot anywhere except its last character, is replaced
			// by padding of its own length; "end." stays, while "a.b" is blanked.
			if (word.contains("/") || (word.contains(".") && word.indexOf('.') < word.length() - 1)) {
				builder.append(Strings.pad("", word.length(), ' '));
			} else {
				builder.append(word);
			}
		}

		return delegate.tokenize(builder.toString());
	}

	@Override
	public WordDictionary getDictionary() {
		return delegate.getDictionary();
	}
}
