package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Whose name the log's person column shows; configValue is what the settings store. */
enum AuthorDisplay {
    author("author"),
    committer("committer"),
    none("none");

    @NotNull final String configValue;

    AuthorDisplay(@NotNull String configValue) {
        this.configValue = configValue;
    }

    @NotNull
    static AuthorDisplay fromConfig(@Nullable String value, @NotNull AuthorDisplay fallback) {
        for (AuthorDisplay display : values()) {
            if (display.configValue.equals(value)) {
                return display;
            }
        }
        return fallback;
    }
}
