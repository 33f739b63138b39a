/*
 * Single-method target taking a script-mode flag, a collection, an update mode and an optional
 * path.
 */
package norterex;

import java.nio.file.Path;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface GraphExportTarget {
  void export(boolean scriptMode, @NotNull Collection files, @NotNull UpdateMode mode, @Nullable Path path);
}
