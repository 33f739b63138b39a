package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A route label of a graph row (where the row's line leads), painted after the ref labels; its
 * tooltip is written by {@link #onEvent}.
 */
public interface EdgeRoute {
    @NotNull
    String getLabel();

    void onEvent(@NotNull RichTextSink sink);
}
