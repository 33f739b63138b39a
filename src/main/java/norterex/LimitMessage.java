package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Says which limit stopped loading the log graph.
 */
final class LimitMessage {
    @NotNull
    private final String text;

    LimitMessage(@NotNull String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
