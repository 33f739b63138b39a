package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What the owner of a menu bar puts at the menus' placeholders, by placeholder name. */
public final class PlaceholderMap {
    private final Map<String, Action> fillers = new HashMap<>();

    public void put(@NotNull String name, @NotNull Action filler) {
        fillers.put(name, filler);
    }

    @Nullable
    public Action get(@NotNull String name) {
        return fillers.get(name);
    }
}
