/*
 * Receives ConsistencyExceptions; the RETHROWING default throws each one again unchanged.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface ErrorHandler {
    ErrorHandler RETHROWING = exception -> {
        throw exception;
    };

    void handle(@NotNull ConsistencyException exception);
}
