package norterex;

import org.jetbrains.annotations.Nullable;

/** A panel of the window, by its name ("graph", "branches", "details", ...). */
interface PanelSource {
    @Nullable
    String getName();
}
