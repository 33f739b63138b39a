/*
 * Builds the startup page's controls from the stored StartupSettings and writes them back as one
 * new StartupSettings only when apply finds a difference. createControl assigns the three fields,
 * so it has to run before applySettings or apply, which read them. The combo lists the catalog's
 * startup modes under their labels and starts on the stored mode; the two check boxes start on the
 * stored restore and auto-close flags.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The "User Interface" page: what the program opens at start and whether it closes with its last window. */
final class SettingsPanel implements Named {
    @NotNull
    private final AppSettings settings;
    @NotNull
    private final SettingsCatalog catalog;
    private ComboField modeField;
    private CheckBoxField restoreField;
    private CheckBoxField autoCloseField;

    SettingsPanel(@NotNull AppSettings settings, @NotNull SettingsCatalog catalog) {
        this.settings = settings;
        this.catalog = catalog;
    }

    @Override
    public String getTitle() {
        return "User Interface";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final StartupSettings startup = settings.getStartupSettings();
        final Composite composite = WidgetSetup.createComposite(parent);
        final SectionBuilder builder = SectionBuilder.create(composite);
        modeField = new ComboField("Window to open at start:", composite);
        // Each item carries the TabMode itself as its data, which apply gets back through
        // getSelected.
        for (TabMode mode : catalog.getStartupModes()) {
            modeField.addItem(catalog.getLabel(mode), mode);
        }
        modeField.select(startup.getMode());
        builder.add(modeField);
        restoreField = new CheckBoxField("Reopen the windows of the last session", composite);
        restoreField.setSelected(startup.isRestoreWindows());
        builder.gap().add(restoreField.getControl());
        autoCloseField = new CheckBoxField("Exit when the last window is closed", composite);
        autoCloseField.setSelected(startup.isAutoClose());
        builder.add(autoCloseField.getControl());
        return composite;
    }

    @Override
    public void applySettings(@NotNull Mnemonics settings) {
        restoreField.bindTo(settings);
        autoCloseField.bindTo(settings);
    }

    /** Stores the choices; whether they changed. */
    boolean apply() {
        final StartupSettings old = settings.getStartupSettings();
        // A selection that is not a TabMode, such as no selection at all, keeps the stored mode
        // instead of failing.
        final TabMode mode = modeField.getSelected() instanceof TabMode selected ? selected : old.getMode();
        // All three values unchanged: nothing is written and the caller gets false.
        if (mode == old.getMode() && restoreField.isSelected() == old.isRestoreWindows() && autoCloseField.isSelected() == old.isAutoClose()) {
            return false;
        }
        // The settings are replaced whole; the arguments go in the order restore windows, mode,
        // auto-close.
        settings.setStartupSettings(new StartupSettings(restoreField.isSelected(), mode, autoCloseField.isSelected()));
        return true;
    }
}
