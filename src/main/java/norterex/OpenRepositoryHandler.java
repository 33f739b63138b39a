package norterex;

import org.jetbrains.annotations.NotNull;

/** Opens a repository found from one a window shows, as a tab after the tab of that one. */
interface OpenRepositoryHandler {
    void open(@NotNull Repository5 from, @NotNull PathLocation toOpen);
}
