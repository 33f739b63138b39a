/*
 * Package-private IOException subtype that passes a message, and optionally a cause, to its
 * superclass.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

final class AgentIOException extends IOException {
  AgentIOException(@NotNull String message) {
    super(message);
  }

  AgentIOException(@NotNull String message, @NotNull Throwable cause) {
    super(message, cause);
  }
}
