package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** Hears which settings keys changed. */
public interface SettingsListener {
    void event(@NotNull Set changedKeys);
}
