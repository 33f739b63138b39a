package norterex;

import org.jetbrains.annotations.NotNull;

/** The progress of a step that only needs to know whether it was cancelled. */
public final class CancelCheckProgress implements Progress {
    @NotNull
    private final CancelToken cancelToken;

    public CancelCheckProgress(@NotNull CancelToken cancelToken) {
        this.cancelToken = cancelToken;
    }

    @Override
    public void setText(@NotNull String text) {
        // the step's texts are not shown
    }

    public boolean isCancelled() {
        return cancelToken.isCancelled();
    }
}
