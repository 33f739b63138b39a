/*
 * Contract for an entry source that reports whether it has activity or output and renders itself
 * into a cancellable CleanupRequest.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ContextSource2 {
  @NotNull
  List getEntries();

  boolean hasActivity();

  boolean hasOutput();

  @NotNull
  CleanupRequest render(boolean showReasoning, boolean expandCollapsed, @NotNull Action3 action, @NotNull CancelToken cancel) throws CancellationException2;
}
