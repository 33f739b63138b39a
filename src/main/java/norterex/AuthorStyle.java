package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** How the log's person column shows a person; configValue is what the settings store. */
enum AuthorStyle {
    avatar("avatar"),
    compact("compact"),
    full("full"),
    withEmail("fullWithEmail");

    @NotNull final String configValue;

    AuthorStyle(@NotNull String configValue) {
        this.configValue = configValue;
    }

    @NotNull
    static AuthorStyle fromConfig(@Nullable String value, @NotNull AuthorStyle fallback) {
        for (AuthorStyle style : values()) {
            if (style.configValue.equals(value)) {
                return style;
            }
        }
        return fallback;
    }
}
