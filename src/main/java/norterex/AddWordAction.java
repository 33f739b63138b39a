/*
 * Action that adds one word to a dictionary, shows an error dialog if the dictionary rejects it,
 * and then notifies the listener.
 */
package norterex;

import org.dts.spell.dictionary.SpellDictionaryException;
import org.jetbrains.annotations.NotNull;

final class AddWordAction extends Action2 {
	private final DictionaryListener callback;
	private final WordDictionary dictionary;
	private final String word;
	private final ErrorReporter owner;

	public AddWordAction(@NotNull final WordDictionary dictionary, @NotNull final DictionaryListener callback, @NotNull final String word, @NotNull final ErrorReporter owner) {
		super();
		this.callback = callback;
		this.dictionary = dictionary;
		this.word = word;
		this.owner = owner;

		setText(SpellCheckLabels.getAddWordLabel());
	}

	@Override
	protected void execute() {
		try {
			dictionary.addWord(word);
		} catch (final SpellDictionaryException e) {
			ErrorDialogs.showError(
					"scSpellCheckAddWordFailed"
					, "Spell Check"
					, "Could not add word to dictionary."
					, "Details: " + e.getMessage()
					, false
					, owner
			);
		}

		// The listener is notified even when adding failed, so its view is refreshed in both
		// cases.
		callback.dictionaryChanged();
	}
}
