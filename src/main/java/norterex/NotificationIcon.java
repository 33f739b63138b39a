package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * A named group of actions of the {@link ActionRegistry} that a window's toolbar shows; the window's filter hides some
 * of them.
 */
public final class NotificationIcon {
    private final List<Action2> actions = new ArrayList<>();
    @NotNull
    private Predicate<Action2> filter = action -> true;

    public void setFilter(@NotNull Predicate<Action2> filter) {
        this.filter = filter;
    }

    /** The group's actions that pass the filter. */
    @NotNull
    public List<Action2> getActions() {
        return actions.stream().filter(filter).toList();
    }
}
