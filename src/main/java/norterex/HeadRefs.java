package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The values of a repository's notes refs when its state was read, to tell whether notes changed since. */
final class HeadRefs {
    private final Map<String, String> values;

    HeadRefs(@NotNull Map<String, String> values) {
        this.values = Map.copyOf(values);
    }

    @Nullable
    String refValue(@NotNull String ref) {
        return values.get(ref);
    }
}
