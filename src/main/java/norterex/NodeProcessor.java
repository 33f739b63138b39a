/*
 * Handles one indexed node with its cache and an updater, answering with a boolean; none() always
 * answers false.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NodeProcessor {

  boolean process(int i, @Nullable LogContext lp, @NotNull LogCache ld, @NotNull GraphUpdater gn) throws RepositoryException;

  static NodeProcessor none() {
    return (i, lp, ld, gn) -> false;
  }
}
