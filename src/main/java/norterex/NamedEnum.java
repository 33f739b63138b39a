package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Base of constant classes whose instances are known by a name, which is how settings store them.
 */
public abstract class NamedEnum {
    @NotNull
    private final String name;

    protected NamedEnum(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public final String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
