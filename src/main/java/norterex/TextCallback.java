package norterex;

import org.jetbrains.annotations.NotNull;

/** Shows what a node cache update is doing. */
public interface TextCallback {
    TextCallback NOOP = text -> {
    };

    void setText(@NotNull String text);
}
