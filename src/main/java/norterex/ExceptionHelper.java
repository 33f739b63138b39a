package norterex;

import org.jetbrains.annotations.NotNull;

final class ExceptionHelper {
    private ExceptionHelper() {
    }

    /** The innermost cause of the exception (the exception itself if it has none). */
    @NotNull
    static Throwable unwrap(@NotNull Throwable exception) {
        Throwable cause = exception;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }
}
