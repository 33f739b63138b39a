package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What lies under the mouse in a graph row: the row, the drawer of the hit label if any, and
 * whether the point is off the labels.
 */
final class HitResult implements RowInfo {
    @NotNull
    private final NodeGraphRow context;
    @Nullable
    private final AbstractImageProvider drawer;
    private final boolean valid;

    HitResult(@NotNull NodeGraphRow context, @Nullable AbstractImageProvider drawer, boolean valid) {
        this.context = context;
        this.drawer = drawer;
        this.valid = valid;
    }

    @NotNull
    @Override
    public NodeGraphRow getContext() {
        return context;
    }

    @Nullable
    @Override
    public AbstractImageProvider getDrawer() {
        return drawer;
    }

    @Override
    public boolean isValid() {
        return valid;
    }
}
