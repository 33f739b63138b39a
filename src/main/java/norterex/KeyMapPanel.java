/*
 * Builds the Key Map settings page with two check boxes and writes their state back to the general
 * settings. createControl loads each box from the keys "keyMap.ctrlEnterConfirms" and
 * "keyMap.showMnemonics", and each box starts ticked when its key is unset. apply stores the
 * current selections under the same keys. createControl must run before applySettings or apply,
 * because the two fields are only assigned there.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The "Key Map" page: how keys act in the windows ("general.keyMap.*"). */
final class KeyMapPanel implements Named {
    @NotNull
    private final GeneralSettings settings;
    private CheckBoxField ctrlEnterField;
    private CheckBoxField mnemonicsField;

    KeyMapPanel(@NotNull GeneralSettings settings) {
        this.settings = settings;
    }

    @Override
    public String getTitle() {
        return "Key Map";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        final SectionBuilder builder = SectionBuilder.create(composite);
        ctrlEnterField = new CheckBoxField("Ctrl+Enter confirms dialogs from a text field", composite);
        ctrlEnterField.setSelected(settings.getBoolean("keyMap.ctrlEnterConfirms", true));
        builder.add(ctrlEnterField.getControl());
        mnemonicsField = new CheckBoxField("Underline the mnemonic letters of labels and buttons", composite);
        mnemonicsField.setSelected(settings.getBoolean("keyMap.showMnemonics", true));
        builder.add(mnemonicsField.getControl());
        return composite;
    }

    @Override
    public void applySettings(@NotNull Mnemonics settings) {
        ctrlEnterField.bindTo(settings);
        mnemonicsField.bindTo(settings);
    }

    void apply() {
        settings.setBoolean("keyMap.ctrlEnterConfirms", ctrlEnterField.isSelected());
        settings.setBoolean("keyMap.showMnemonics", mnemonicsField.isSelected());
    }
}
