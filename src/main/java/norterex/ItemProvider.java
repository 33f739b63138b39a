package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A view's filter as a list of filter menus and the one in force; the sidebar shows the current one. */
interface ItemProvider extends ViewFilter {
    @Override
    @Nullable
    Action getCurrentItem();

    @Override
    @NotNull
    List getItems();

    @Override
    @Nullable
    default Action get() {
        return getCurrentItem();
    }
}
