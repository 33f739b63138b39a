/*
 * Contract for a named tool with aliases whose install step takes a listener, cancel token and
 * binder, returns an OutputChunk, and may throw IOException.
 */
package norterex;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ToolProvider {
  @NotNull OutputChunk install(@NotNull AgentListener listener,
                               @NotNull CancelToken token,
                               @NotNull SteeringBinder binder) throws IOException;

  @NotNull String getName();

  @NotNull List getAliases();
}
