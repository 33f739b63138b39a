package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The filter menu a sidebar view offers, if any. */
@FunctionalInterface
public interface ViewFilter {
    ViewFilter NONE = () -> null;

    @Nullable
    Action get();

    /** The filter menu in force: the one {@link #get} gives. */
    @Nullable
    default Action getCurrentItem() {
        return get();
    }

    /** The filter's menus: the one in force, if any. */
    @NotNull
    default List getItems() {
        Action current = get();
        return current != null ? List.of(current) : List.of();
    }
}
