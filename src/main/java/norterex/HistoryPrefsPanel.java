/*
 * Preference page that shows the stored initial commit count and the follow-renames flag in two
 * fields, and writes them back on apply. createControl must run before applySettings or apply,
 * because both use the fields it creates.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The "History" page: how many commits the history views load at first and whether they follow renames ("general.history.*"). */
final class HistoryPrefsPanel implements Named {
    /**
     * Fallback passed to getInt when no count is stored.
     */
    private static final int DEFAULT_COMMITS = 1000;

    @NotNull
    private final GeneralSettings settings;
    private TextField countField;
    private CheckBoxField renamesField;

    HistoryPrefsPanel(@NotNull GeneralSettings settings) {
        this.settings = settings;
    }

    @Override
    public String getTitle() {
        return "History";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        final SectionBuilder builder = SectionBuilder.create(composite);
        countField = TextField.create("Commits to load at first:", composite);
        countField.setText(String.valueOf(settings.getInt("history.commitCount", DEFAULT_COMMITS)));
        countField.setWidthHint(8);
        builder.add(countField);
        renamesField = new CheckBoxField("Follow renames in the history of a file", composite);
        // Renames are followed unless the setting was turned off.
        renamesField.setSelected(settings.getBoolean("history.followRenames", true));
        builder.add(renamesField.getControl());
        return composite;
    }

    @Override
    public void applySettings(@NotNull Mnemonics settings) {
        countField.bindTo(settings);
        renamesField.bindTo(settings);
    }

    void apply() {
        try {
            // Counts below one are stored as 1, so "0" and "-20" both save 1. "abc", or a number
            // beyond the int range, throws NumberFormatException and leaves the stored count.
            settings.setInt("history.commitCount", Math.max(1, Integer.parseInt(countField.getText().trim())));
        }
        catch (NumberFormatException e) {
            // an entry that is no number keeps the stored count
        }
        // The flag is saved even when the count entry was rejected.
        settings.setBoolean("history.followRenames", renamesField.isSelected());
    }
}
