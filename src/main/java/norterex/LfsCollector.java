/*
 * Tracks whether a path uses the lfs filter and whether it is marked lockable, tracing each step
 * for that path. Each call overwrites the matching flag, and clearFlags resets both.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LfsCollector extends CollectorBase {
  boolean lfs;
  boolean lockable;

  public LfsCollector() {
    super("filter", "lockable");
  }

  @Override
  public boolean collect(@NotNull Attribute attribute, @Nullable RelativePath path) {
    final String key = attribute.name();
    Utils.trace(path, () -> "lfsCollector: ... check '" + key + "'");

    if ("filter".equals(key)) {
      final AttributeValue filterValue = attribute.value();
      // Only the exact value "lfs" sets lfs; any other filter value, or none, clears it.
      lfs = filterValue != null && "lfs".equals(filterValue.value());
      Utils.trace(path, () -> "lfsCollector: filter (lfs=" + lfs + ")");
    } else if ("lockable".equals(key)) {
      // lockable needs a bare set attribute; a string value or unset clears it.
      lockable = attribute.value() == AttributeValue.SET;
      Utils.trace(path, () -> "lfsCollector: lockable (lfs=" + lfs + ")");
    }

    // Returns true for every attribute, whatever the key.
    return true;
  }


  /**
   * Sets all flags to false
   */
  public void clearFlags() {
    lfs = false;
    lockable = false;
  }
}
