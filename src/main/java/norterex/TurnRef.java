/*
 * An id pair naming a turn within a thread.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record TurnRef(@NotNull String threadId, @NotNull String turnId) {
}
