package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the mouse is over in the graph table: the column painter it is over and the row value there.
 */
final class HoverInfo {
    @NotNull
    private final Object owner;
    @Nullable
    private final Object value;

    HoverInfo(@NotNull Object owner, @Nullable Object value) {
        this.owner = owner;
        this.value = value;
    }

    @NotNull
    Object getOwner() {
        return owner;
    }

    @Nullable
    Object getValue() {
        return value;
    }
}
