package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The label style of a graph row's ref.
 */
public interface RefStyleProvider {
    @NotNull
    RefStyle pickStyle(@NotNull NodeGraphRow graphRow);
}
