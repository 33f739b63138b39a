package norterex;

import org.jetbrains.annotations.NotNull;

/** The text of one side's moved-block editor, kept with the model it was made from (compared by identity). */
final class DiffCache {
    @NotNull private final Object key;
    @NotNull private final TextSource source;

    DiffCache(@NotNull Object key, @NotNull TextSource source) {
        this.key = key;
        this.source = source;
    }

    @NotNull
    Object getKey() {
        return key;
    }

    @NotNull
    TextSource getSource() {
        return source;
    }
}
