/*
 * Loads one run's events, where isLast marks the final selected run.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
interface RunLoader {
    @NotNull
    RunEvents load(@NotNull RunRecord run, boolean isLast) throws IOException;
}
