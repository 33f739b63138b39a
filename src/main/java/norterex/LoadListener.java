package norterex;

import org.jetbrains.annotations.NotNull;

/** Told when a repository view's graph has been loaded. */
interface LoadListener {
    LoadListener NONE = nodes -> {
    };

    void loaded(@NotNull GraphNodes nodes);
}
