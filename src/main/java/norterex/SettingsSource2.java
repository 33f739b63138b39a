package norterex;

import org.jetbrains.annotations.NotNull;

/** The merge editor's behaviour settings. */
public interface SettingsSource2 {
    /** Where the focus goes after a change was taken. */
    @NotNull
    FocusAction getFocusAfterTake();
}
