package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read access to git configuration values.
 */
public interface ConfigSource {
    @Nullable
    String getString(@NotNull String section, @Nullable String subsection, @NotNull String name);

    /** The config this one falls back to; null for one that falls back to none. */
    @Nullable
    default ConfigSource getParent() {
        return null;
    }
}
