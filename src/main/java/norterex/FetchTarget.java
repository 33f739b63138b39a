package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Where a pending prompt is kept: the agent's compose draft, or the draft of one conversation. */
public record FetchTarget(@NotNull ContentState content, @Nullable String sessionId) {
    static @NotNull FetchTarget compose() {
        return new FetchTarget(ContentState.COMPOSE, null);
    }

    static @NotNull FetchTarget of(@NotNull ContentState content, @NotNull String sessionId) {
        return new FetchTarget(content, sessionId);
    }
}
