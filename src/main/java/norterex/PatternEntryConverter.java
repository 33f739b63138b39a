/*
 * Reads and writes PatternEntry objects as settings nodes holding a pattern and a language name.
 * readEntry rebuilds an entry only when both values are present and the language name resolves,
 * and writeEntry stores the language's display name with the pattern. fromPart and toPart adapt
 * these two methods to the PartConverter interface.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PatternEntryConverter implements PartConverter {
	 /**
	  * Returns null instead of a partial entry when the pattern is missing, the language is
	  * missing, or findLanguage does not recognize it.
	  */
	 @Nullable public PatternEntry readEntry(@NotNull final AgentEnvironment node) {
		final String pattern = node.getString("pattern", null);
		if (pattern == null) {
			return null;
		}
		final String languageName = node.getString("language", null);
		if (languageName == null) {
			return null;
		}
		final Language language = ColorRenderer.findLanguage(languageName);
		if (language == null) {
			return null;
		}
		final PatternEntry entry = new PatternEntry(language);
		entry.pattern = pattern;
		return entry;
	}

	/**
	 * Stores the display name, not the constant name, so readEntry depends on findLanguage
	 * accepting that text.
	 */
	public void writeEntry(@NotNull final PatternEntry entry, @NotNull final AgentEnvironment node) {
		SettingsAccess.set("language", entry.language.getDisplayName(), node);
		SettingsAccess.set("pattern", entry.pattern, node);
	}

	@Override
	@Nullable public Object fromPart(@NotNull final AgentEnvironment node) {
		return readEntry(node);
	}

	@Override
	public void toPart(@NotNull final Object object, @NotNull final AgentEnvironment node) {
		writeEntry((PatternEntry)object, node);
	}
}
