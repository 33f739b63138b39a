/*
 * Shows every key of the user config store as editable key=value text and remembers the values it
 * showed. select highlights the first line whose key contains a query. apply parses the text back
 * and treats a shown key that is now missing, or left empty, as removed. It writes only the keys
 * whose value differs from the shown one, then raises the changed flag and tells the language flag
 * whether the key is the locale key.
 */
package norterex;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/** The "Low-level Properties" page: the settings file as "key=value" lines, for the keys no other page edits. */
final class PropertiesPanel implements Named {
    private static final String ID = "properties";

    @NotNull
    private final UserConfigStore store;
    private final int maxWidth;
    @NotNull
    private final ErrorReporter owner;
    /**
     * Null until createControl runs, and both select and apply use it, so they need the page built
     * first.
     */
    private Text text;
    // The values as shown when the page was made: only the lines the user changed are stored, so that the other pages' changes stay.
    private final Map<String, String> shown = new LinkedHashMap<>();

    PropertiesPanel(@NotNull UserConfigStore store, int maxWidth, @NotNull ErrorReporter owner) {
        this.store = store;
        this.maxWidth = maxWidth;
        this.owner = owner;
    }

    @NotNull
    String getId() {
        return ID;
    }

    @Override
    public String getTitle() {
        return "Low-level Properties";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        final SectionBuilder builder = SectionBuilder.create(composite);
        WrappedLabel.add("One property a line, key=value. Change them only when told to; an empty value removes the key.", maxWidth, builder, composite);
        text = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        final StringBuilder lines = new StringBuilder();
        for (String key : store.getKeys()) {
            shown.put(key, store.get(key));
            // Values go through TextEscaper.escape. apply reverses this with unescape before
            // comparing with the values in shown.
            lines.append(key).append('=').append(TextEscaper.escape(store.get(key))).append(Text.DELIMITER);
        }
        text.setText(lines.toString());
        builder.add(text);
        ((GridData) text.getLayoutData()).heightHint = 300;
        ((GridData) text.getLayoutData()).widthHint = maxWidth;
        return composite;
    }

    /** Selects the line of the property whose key contains the query; whether there is one. */
    boolean select(@NotNull String query) {
        final String content = text.getText();
        int start = 0;
        // The -1 limit keeps trailing empty lines, so start stays the offset of each line. With
        // \r\n delimiters, each line keeps its \r, which line.length() counts, so the offsets
        // still hold. For example, with "a=1\nbb=2" and the query "bb", start reaches 4 and the
        // selection is 4 to 8.
        for (String line : content.split("\n", -1)) {
            final int eq = line.indexOf('=');
            // eq > 0 skips lines with no '=' and lines whose '=' comes first, since they have no
            // key to match.
            if (eq > 0 && line.substring(0, eq).contains(query)) {
                text.setSelection(start, start + line.length());
                text.setFocus();
                return true;
            }
            start += line.length() + 1;
        }
        return false;
    }

    /** Stores the edited lines; a changed language and any change are told through the flags. */
    void apply(@NotNull ChangeFlag languageChanged, @NotNull ChangeFlag changed) {
        final Map<String, String> values = new LinkedHashMap<>();
        // \R matches any line break, so \r\n and \n both split here.
        for (String line : text.getText().split("\\R")) {
            final int eq = line.indexOf('=');
            if (eq > 0) {
                // Key and value are trimmed, so surrounding spaces are not kept. A later line with
                // the same key replaces the earlier one.
                values.put(line.substring(0, eq).trim(), TextEscaper.unescape(line.substring(eq + 1).trim()));
            }
            else if (!line.isBlank()) {
                // A line with no '=' is a key with an empty value. This removes the key if it was
                // shown and changes nothing otherwise.
                values.put(line.trim(), "");
            }
        }
        // Deleting a line removes its key, because shown keys missing from the text get an empty
        // value here.
        for (String key : shown.keySet()) {
            if (!values.containsKey(key)) {
                values.put(key, "");
            }
        }
        values.forEach((key, value) -> {
            // An empty value compares as null, so a key that was never stored and is left empty
            // counts as no change.
            if (Objects.equals(shown.get(key), value.isEmpty() ? null : value)) {
                return;
            }
            if (value.isEmpty()) {
                store.remove(key);
            }
            else {
                store.set(key, value);
            }
            changed.invoke(true);
            languageChanged.invoke(key.equals(LocaleSettings.LOCALE_KEY));
        });
    }
}
