/*
 * Supplies NodeRevealer with a default monitor, a check whether a target is already revealed, and
 * the reveal work itself.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RevealProvider {
  @NotNull
  RevealContext getMonitor();

  boolean isRevealed(@NotNull RevealRequest target);

  @Nullable
  Runnable createRevealTask(@NotNull RevealRequest target, @NotNull Action3 callback, @NotNull CancelToken token) throws RepositoryException;
}
