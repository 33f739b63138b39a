package norterex;

import org.jetbrains.annotations.NotNull;

/** The general preferences ("general.*"), with the compare tools and conflict solvers configured for file patterns. */
public final class GeneralSettings extends SettingsGroup {
    GeneralSettings(@NotNull UserConfigStore store) {
        super(store, "general");
    }

    @NotNull
    public SettingsGroup getCompareTools() {
        return getGroup("compareTools");
    }

    @NotNull
    public SettingsGroup getConflictSolvers() {
        return getGroup("conflictSolvers");
    }
}
