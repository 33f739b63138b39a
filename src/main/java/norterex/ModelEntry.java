package norterex;

import org.jetbrains.annotations.NotNull;

/** A preset an agent backend offers for one of its models. */
public record ModelEntry(@NotNull String id, @NotNull EditRequest settings, boolean isDefault) implements Preset {
    public @NotNull String getId() {
        return id;
    }

    @Override
    public @NotNull String getName() {
        return id;
    }

    @Override
    public @NotNull EditRequest getSettings() {
        return settings;
    }
}
