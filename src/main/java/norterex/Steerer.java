/*
 * Takes a prompt and returns a CompletableFuture with no declared type.
 */
package norterex;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface Steerer {
    @NotNull
    CompletableFuture steer(@NotNull String prompt);
}
