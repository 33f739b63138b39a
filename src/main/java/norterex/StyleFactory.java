/*
 * Builds a ColorScheme3 from a graph model, which may be null, and a column layout.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StyleFactory {
    @NotNull
    ColorScheme3 prepare(@Nullable GraphModel log, @NotNull ColumnLayout columns);
}
