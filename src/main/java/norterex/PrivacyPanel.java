/*
 * Builds the Privacy preferences page with two check boxes, set from PrivacyContext when
 * createControl runs; apply writes their states back. The createControl method must run before
 * applySettings or apply, since those use the fields it creates.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The "Privacy" page: whether bug reports may be sent and usage statistics collected. */
final class PrivacyPanel implements Named {
    @NotNull
    private final PrivacyContext privacy;
    private CheckBoxField bugReportsField;
    private CheckBoxField statisticsField;

    /**
     * Only the privacy context is kept; the other constructor parameters are not used.
     */
    PrivacyPanel(@NotNull AppSettings settings, @NotNull PrivacyContext privacy, boolean firstStart, @NotNull HostEnvironment host) {
        this.privacy = privacy;
    }

    @Override
    public String getTitle() {
        return "Privacy";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        final SectionBuilder builder = SectionBuilder.create(composite);
        bugReportsField = new CheckBoxField("Send bug reports of internal errors", composite);
        bugReportsField.setSelected(privacy.isSendBugReports());
        builder.add(bugReportsField.getControl());
        statisticsField = new CheckBoxField("Collect usage statistics", composite);
        // PrivacyContext defaults usage statistics to collected and bug reports to not sent, so on
        // a new profile only this second box starts checked.
        statisticsField.setSelected(privacy.isCollectUsageStatistics());
        builder.add(statisticsField.getControl());
        return composite;
    }

    @Override
    public void applySettings(@NotNull Mnemonics settings) {
        bugReportsField.bindTo(settings);
        statisticsField.bindTo(settings);
    }

    /**
     * Settings change only here; ticking a box alone changes nothing in PrivacyContext.
     */
    void apply() {
        privacy.setSendBugReports(bugReportsField.isSelected());
        privacy.setCollectUsageStatistics(statisticsField.isSelected());
    }
}
