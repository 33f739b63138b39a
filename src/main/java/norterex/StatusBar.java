package norterex;

import org.jetbrains.annotations.NotNull;

/** Where a window says what it is showing now (the name of the pane a handler brought up). */
interface StatusBar {
    void setStatus(@NotNull String status);
}
