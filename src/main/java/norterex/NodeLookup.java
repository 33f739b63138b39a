package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks up the {@link LogCache} for a node; may return {@code null}.
 */
public interface NodeLookup {

  @Nullable
  LogCache lookupNode(@NotNull ObjectReader node);
}
