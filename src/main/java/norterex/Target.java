package norterex;

import org.jetbrains.annotations.NotNull;

/** Where a window's or command's background job is sent to run. */
public interface Target {
    void accept(@NotNull UpdateJob job);
}
