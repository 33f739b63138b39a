package norterex;

import org.jetbrains.annotations.NotNull;

/** A preset the user saved under a name. */
public record NamedPreset(@NotNull String name, @NotNull EditRequest settings, boolean isDefault) implements Preset {
    @Override
    public @NotNull String getName() {
        return name;
    }

    @Override
    public @NotNull EditRequest getSettings() {
        return settings;
    }
}
