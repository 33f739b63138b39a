/*
 * Binds a Language to a comma-separated path pattern; matches tests a path against it, and the
 * shared CONVERTER reads and writes entries as settings parts.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class PatternEntry {

	public static final PartConverter CONVERTER = new PatternEntryConverter();

	@NotNull
	final Language language;

	/**
	 * Mutable pattern text, set after construction by setPattern or by the converter.
	 */
	String pattern;

	public PatternEntry(@NotNull final Language language) {
		this.language = language;
	}

	@Override
	public String toString() {
		return language.getDisplayName() + " " + pattern;
	}

	@NotNull
	public Language getLanguage() {
		return language;
	}

	/**
	 * The pattern is normalized and case-folded, then split on commas on every call; the path goes
	 * through the same case step so the comparison does not depend on letter case.
	 */
	public boolean matches(final String path) {
		CsvSplitter splitter = new CsvSplitter(NameUtils.normalizeCase(Strings.normalize(pattern)), ',');
		return splitter.matches(NameUtils.normalizeCase(path));
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(final String pattern) {
		this.pattern = pattern;
	}
}
