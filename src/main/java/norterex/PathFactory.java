package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Settings for tracing connector paths through a graph.
 */
public interface PathFactory {
    @NotNull
    static PathFactory create(@NotNull AncestorSource ancestors, @NotNull PathMode mode, @NotNull PathLimit limit) {
        return new PathFactory() {
        };
    }
}
