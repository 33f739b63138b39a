/*
 * A settings page with a tab size entry, a show-whitespace check box and, when asked for, a
 * show-line-numbers check box. createControl builds the fields and fills them from the stored
 * values, applySettings hands their labels to the mnemonics, and apply writes them back: the tab
 * size into the settings group, the check boxes into the editors' preferences under the
 * "textEditors." prefix. createControl has to run before applySettings or apply, which use the
 * fields it creates.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** A page of the text views' options ("textEditors.*"); the open editors hear the changes through the preferences. */
final class TextEditorsPanel implements Named {
    private static final String PREFIX = "textEditors.";

    @NotNull
    private final SettingsGroup settings;
    @NotNull
    private final String title;
    private final boolean withLineNumbers;
    @NotNull
    private final Preferences editors;
    /**
     * Null until createControl runs; lineNumbersField stays null on a page built without the
     * line-number option.
     */
    private TextField tabSizeField;
    private CheckBoxField whitespaceField;
    private CheckBoxField lineNumbersField;

    TextEditorsPanel(@NotNull SettingsGroup settings, @NotNull String title, boolean withLineNumbers, @NotNull Preferences editors,
                     @NotNull ErrorReporter owner) {
        this.settings = settings;
        this.title = title;
        this.withLineNumbers = withLineNumbers;
        this.editors = editors;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        final SectionBuilder builder = SectionBuilder.create(composite);
        tabSizeField = TextField.create("Tab size:", composite);
        // A tab size of 4 is shown when none is stored.
        tabSizeField.setText(String.valueOf(settings.getInt("tabSize", 4)));
        tabSizeField.setWidthHint(4);
        builder.add(tabSizeField);
        whitespaceField = new CheckBoxField("Show whitespace", composite);
        whitespaceField.setSelected(editors.getBoolean(PREFIX + "showWhitespace", false));
        builder.gap().add(whitespaceField.getControl());
        if (withLineNumbers) {
            lineNumbersField = new CheckBoxField("Show line numbers", composite);
            // Line numbers default to shown, whitespace to hidden.
            lineNumbersField.setSelected(editors.getBoolean(PREFIX + "showLineNumbers", true));
            builder.add(lineNumbersField.getControl());
        }
        return composite;
    }

    @Override
    public void applySettings(@NotNull Mnemonics settings) {
        tabSizeField.bindTo(settings);
        whitespaceField.bindTo(settings);
        if (lineNumbersField != null) {
            lineNumbersField.bindTo(settings);
        }
    }

    void apply() {
        try {
            // The entry is trimmed and clamped to 1..16, so " 20 " is stored as 16 and "0" as 1.
            settings.setInt("tabSize", Math.clamp(Integer.parseInt(tabSizeField.getText().trim()), 1, 16));
        }
        catch (NumberFormatException e) {
            // an entry that is no number keeps the stored size
        }
        editors.putBoolean(PREFIX + "showWhitespace", whitespaceField.isSelected());
        // Without the line-number box the stored preference is left unchanged.
        if (lineNumbersField != null) {
            editors.putBoolean(PREFIX + "showLineNumbers", lineNumbersField.isSelected());
        }
    }
}
