package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A check action bound to a boolean setting for the window's file selection: checked while the setting is on, enabled
 * while a repository's files are shown; running it turns the setting over and tells the context.
 */
abstract class AbstractSettingBinding extends Action2 {
    @NotNull
    private final BooleanSetting2 setting;
    @NotNull
    private final Commit commit;
    @NotNull
    private final SettingsContext context;

    protected AbstractSettingBinding(@NotNull BooleanSetting2 setting, @NotNull Commit commit, @NotNull SettingsContext context) {
        this.setting = setting;
        this.commit = commit;
        this.context = context;
        setCheckable(true);
        commit.addChangeListener(this::refresh);
    }

    protected abstract boolean isEnabled(@NotNull BooleanSetting2 setting);

    protected abstract void setEnabled(@NotNull BooleanSetting2 setting, boolean enabled);

    protected abstract boolean accepts(@NotNull Item<Commit> item);

    protected abstract void applyItem(@NotNull Object item);

    /** Whether the selection is on a repository's files (a tab is shown). */
    protected final boolean acceptsCommit(@NotNull Commit commit) {
        return commit.getSelection().hasEntries() || commit.getFileSet().size() > 0;
    }

    protected final void applyCommit(@NotNull Commit commit) {
        setEnabled(setting, !isEnabled(setting));
        context.settingChanged(setting);
        refresh();
    }

    @Override
    protected boolean isEnabled() {
        return accepts(commit);
    }

    @Override
    public boolean isChecked() {
        return isEnabled(setting);
    }

    @Override
    protected void execute() {
        applyItem(commit);
    }
}
