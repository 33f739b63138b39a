package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Reveals a commit in the log window's graph, loading it first when the graph does not show it (NodeRevealer). */
public interface Revealer {
    void reveal(@NotNull RevealRequest request);

    void revealNode(@NotNull RevealRequest request, boolean allowAutomaticShow, @Nullable RevealContext context);
}
