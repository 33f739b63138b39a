/*
 * Supplies the log cache, or null when none is available.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public interface NodeCacheProvider {

  @Nullable
  LogCache getNodeCache();
}
