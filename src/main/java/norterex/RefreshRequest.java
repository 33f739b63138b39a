package norterex;

import org.jetbrains.annotations.NotNull;

/** One run of a refresh step: its round (0 for the first) and the token that stops it. */
final class RefreshRequest {
    private final int round;
    private final @NotNull CancelToken token;

    RefreshRequest(int round, @NotNull CancelToken token) {
        this.round = round;
        this.token = token;
    }

    int getRound() {
        return round;
    }

    @NotNull CancelToken getToken() {
        return token;
    }
}
