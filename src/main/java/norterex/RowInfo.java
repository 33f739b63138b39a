/*
 * Exposes a graph row context, an optional image provider and a validity flag.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RowInfo {
    @NotNull
    NodeGraphRow getContext();

    @Nullable AbstractImageProvider getDrawer();

    boolean isValid();
}
