package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Shows what a running operation is doing.
 */
public interface Progress {
    void setText(@NotNull String text);
}
