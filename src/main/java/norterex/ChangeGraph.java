package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * What a {@link ChangeTracker} built: for each asked-for commit the refs that reach it ({@link NodeSnapshot}), with the
 * options it ran with.
 */
final class ChangeGraph {
    @NotNull
    private final Map results;
    @NotNull
    private final TraversalOptions options;

    ChangeGraph(@NotNull Map results, @NotNull TraversalOptions options) {
        this.results = results;
        this.options = options;
    }
}
