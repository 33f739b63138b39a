package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** The ids of the commits selected in a graph table, compared as a set to tell whether the selection changed. */
public final class SelectionKeys {
    @NotNull
    public final Set keys;

    public SelectionKeys(@NotNull Set keys) {
        this.keys = keys;
    }
}
