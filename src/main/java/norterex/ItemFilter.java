/*
 * Maps an output line to a replacement line or to null; IDENTITY returns its input unchanged.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ItemFilter {

    ItemFilter IDENTITY = (item) -> item;

    @Nullable
    OutputLine filter(@NotNull OutputLine line);
}
