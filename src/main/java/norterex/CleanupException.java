/*
 * Checked exception that carries the ErrorContext which AgentCleanup.execute records as a
 * per-conversation failure, with the original exception as its cause.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class CleanupException extends Exception {
  private final @NotNull ErrorContext failure;

  CleanupException(@NotNull ErrorContext failure, @NotNull Exception cause) {
    super(cause);
    this.failure = failure;
  }

  @NotNull ErrorContext getFailure() {
    return failure;
  }
}
