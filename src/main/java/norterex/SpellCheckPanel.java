/*
 * Builds the Spell Checking settings page. It has a check box that turns checking of commit
 * messages on (on by default) and a dictionary path field that is enabled only while the box is
 * ticked. createControl fills both fields from the settings group, and apply writes their current
 * values back under "enabled" and "dictionary". createControl must run before applySettings or
 * apply, since both use the fields it creates.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The "Spell Checking" page: whether commit messages are spell-checked, and the dictionary file ("spellCheck.*"). */
final class SpellCheckPanel implements Named {
    @NotNull
    private final SettingsGroup settings;
    @NotNull
    private final ErrorReporter owner;
    /**
     * Both fields stay null until createControl builds them.
     */
    private CheckBoxField enabledField;
    private PathField dictionaryField;

    SpellCheckPanel(@NotNull SettingsGroup settings, @NotNull ErrorReporter owner) {
        this.settings = settings;
        this.owner = owner;
    }

    @Override
    public String getTitle() {
        return "Spell Checking";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        final SectionBuilder builder = SectionBuilder.create(composite);
        enabledField = new CheckBoxField("Check the spelling of commit messages", composite);
        enabledField.setSelected(settings.getBoolean("enabled", true));
        builder.add(enabledField.getControl());
        dictionaryField = PathField.create("Dictionary:", FileChooser.create(new FileFilter("Dictionaries", "*.dic;*.txt"), null, "Dictionary"), owner, composite);
        dictionaryField.getTextField().setText(settings.getString("dictionary"));
        builder.add(dictionaryField);
        WrappedLabel.add("A word list, one word a line; empty for the built-in English dictionary.", WrappedLabel.WIDTH, builder, composite);
        // The listener keeps the path field's enabled state in step with later toggles; the next
        // line sets it for the initial value.
        enabledField.addChangeListener(e -> dictionaryField.setEnabled(enabledField.isSelected()));
        dictionaryField.setEnabled(enabledField.isSelected());
        return composite;
    }

    @Override
    public void applySettings(@NotNull Mnemonics settings) {
        enabledField.bindTo(settings);
        dictionaryField.bindTo(settings);
    }

    void apply() {
        settings.setBoolean("enabled", enabledField.isSelected());
        settings.setString("dictionary", dictionaryField.getText());
    }
}
