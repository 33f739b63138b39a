/*
 * Builds a non-null object for a relative path from an optional parent and the path's split parts.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Creator {
  @NotNull
  Object create(@Nullable Object parent, @NotNull RelativePath path, @NotNull PathParts parts);
}
