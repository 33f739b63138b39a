package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read access to git configuration values.
 */
public interface ConfigSource {
    @Nullable
    String getString(@NotNull String section, @Nullable String subsection, @NotNull String name);
}
