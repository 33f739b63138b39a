/*
 * Derives a new DiffState from a layout and the current state.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface Initializer
  {
    @NotNull
    DiffState initialize( @NotNull DiffLayout lineMap, @NotNull DiffState state );
  }
