package norterex;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** The ids of the actions a sink registry takes from a menu's context; a window leaves out the ones it handles itself. */
public final class ActionMap {
    private final Set<Event2> ids = new LinkedHashSet<>();

    public void add(@NotNull Event2 id) {
        ids.add(id);
    }

    public void remove(@NotNull Event2 id) {
        ids.remove(id);
    }

    /** The registry finds the action of each id of the map through the context. */
    public void install(@NotNull SinkRegistry registry, @NotNull MenuContext context) {
        for (Event2 id : ids) {
            registry.bind(id, context);
        }
    }
}
