/*
 * Callback interface with no-op defaults, so implementers override only the per-line or
 * final-chunk events they need.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface AgentListener {
  public default void onMessage(final @NotNull OutputLine line) throws IOException {
  }

  public default void onResult(final @NotNull OutputChunk chunk) {
  }
}
