package norterex;

import org.jetbrains.annotations.NotNull;

public interface Initializer
  {
    @NotNull
    DiffState initialize( @NotNull LineIndexMap lineMap, @NotNull DiffState state );
  }
