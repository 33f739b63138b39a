package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the attributes of a path it names; each is passed once, with the state that applies.
 */
abstract class CollectorBase {
    @NotNull final String[] names;

    CollectorBase(@NotNull String... names) {
        this.names = names;
    }

    /** Takes one attribute; returns false if it needs no more of them for this path. */
    public abstract boolean collect(@NotNull Attribute attribute, @Nullable RelativePath path);
}
