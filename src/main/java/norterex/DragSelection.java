package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** The items of the drag in progress in this program, for drop targets that read them directly. */
public final class DragSelection {
    @Nullable
    private static List items;

    private DragSelection() {
    }

    public static void set(@Nullable List dragItems) {
        items = dragItems;
    }

    @Nullable
    public static List get() {
        return items;
    }

    public static void clear() {
        items = null;
    }
}
