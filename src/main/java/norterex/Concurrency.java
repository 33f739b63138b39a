package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** When commit messages are generated. */
public enum Concurrency {
    BACKGROUND("background");

    private final @NotNull String id;

    Concurrency(@NotNull String id) {
        this.id = id;
    }

    public @NotNull String getId() {
        return id;
    }

    /** The value with the id, else the default. */
    public static @NotNull Concurrency parse(@Nullable String id, @NotNull Concurrency defaultValue) {
        for (Concurrency value : values()) {
            if (value.id.equals(id)) {
                return value;
            }
        }
        return defaultValue;
    }
}
