/*
 * Builds two check boxes from the "enabled" and "commandFinished" settings, both true when unset,
 * and writes their states back in apply. createControl must run before applySettings or apply,
 * since both use the fields it creates; until then those fields are null.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The "Notifications" page: which notices the windows show ("notifications.*"). */
final class NotificationPanel implements Named {
    @NotNull
    private final SettingsGroup settings;
    private CheckBoxField enabledField;
    private CheckBoxField finishedField;

    NotificationPanel(@NotNull SettingsGroup settings) {
        this.settings = settings;
    }

    @Override
    public String getTitle() {
        return "Notifications";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        final SectionBuilder builder = SectionBuilder.create(composite);
        enabledField = new CheckBoxField("Show notifications", composite);
        enabledField.setSelected(settings.getBoolean("enabled", true));
        builder.add(enabledField.getControl());
        finishedField = new CheckBoxField("Notify when a long-running command has finished", composite);
        finishedField.setSelected(settings.getBoolean("commandFinished", true));
        builder.add(finishedField.getControl());
        return composite;
    }

    /**
     * Binds both boxes to the mnemonics passed in; this parameter shadows the settings field.
     */
    @Override
    public void applySettings(@NotNull Mnemonics settings) {
        enabledField.bindTo(settings);
        finishedField.bindTo(settings);
    }

    /**
     * Stores the boxes' current selections; nothing is written to the settings until this is
     * called.
     */
    void apply() {
        settings.setBoolean("enabled", enabledField.isSelected());
        settings.setBoolean("commandFinished", finishedField.isSelected());
    }
}
