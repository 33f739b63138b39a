package norterex;

import java.util.Locale;
import java.util.regex.PatternSyntaxException;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Filters a table by the text of a filter field: each change of the text or of its options is passed to
 * {@link #filterChanged}, with a null term for an empty field.
 */
abstract class SearchFilter {
    private final @NotNull RefSearchBar bar;
    private final @NotNull TableView viewer;
    private final @Nullable SearchHistory history;
    private @NotNull SearchOptions options = new SearchOptions();
    private @Nullable SearchField field;

    SearchFilter(@NotNull RefSearchBar bar, @NotNull TableView viewer, @Nullable SearchHistory history) {
        this.bar = bar;
        this.viewer = viewer;
        this.history = history;
    }

    protected abstract void filterChanged(@Nullable String term, boolean regEx, boolean caseSensitive, @NotNull TableView viewer);

    public void setOptions(@NotNull SearchOptions options) {
        this.options = options;
    }

    /** Applies the options to the field once it is attached. */
    public void initialize() {
        if (field != null) {
            field.regExToggle.setSelection(options.isRegEx());
        }
    }

    public void attach(@NotNull SearchField field) {
        this.field = field;
        initialize();
        field.text.addModifyListener(e -> update());
        field.regExToggle.addListener(SWT.Selection, e -> {
            options.setRegEx(field.regExToggle.getSelection());
            update();
        });
        // Enter keeps the term in the history
        field.text.addListener(SWT.DefaultSelection, e -> {
            String term = termOf(field);
            if (history != null && term != null) {
                history.add(term);
            }
        });
    }

    // a term with upper-case letters matches case-sensitively; an unfinished regular expression keeps the last filter
    private void update() {
        String term = termOf(Check.notNull(field));
        try {
            filterChanged(term, options.isRegEx(), term != null && !term.equals(term.toLowerCase(Locale.ROOT)), viewer);
        } catch (PatternSyntaxException e) {
            // typing goes on
        }
    }

    private static @Nullable String termOf(@NotNull SearchField field) {
        String text = field.text.getText().strip();
        return text.isEmpty() ? null : text;
    }
}
