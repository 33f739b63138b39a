package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** An item made from each of the configured external tools (a window's tool actions), made anew on each reload. */
abstract class ToolCache<T> {
    @NotNull
    private final ToolConfig config;
    private final List<T> items = new ArrayList<>();

    protected ToolCache(@NotNull ToolConfig config) {
        this.config = config;
    }

    protected abstract T createRepository(@NotNull Tool configuration);

    protected abstract void startRepository(@NotNull T item);

    /** Makes and starts an item for each tool the configuration now has. */
    void reload() {
        items.clear();
        for (Tool tool : (List<Tool>) config.getTools()) {
            final T item = createRepository(tool);
            items.add(item);
            startRepository(item);
        }
    }
}
