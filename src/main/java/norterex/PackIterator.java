package norterex;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Settings for going over a repository's objects to pack them: the object source, the config with the
 * pack settings, the object limit and the delta depth.
 */
public final class PackIterator {
    @NotNull private final Supplier<ObjectSource> sources;
    @NotNull private final Repository config;
    private final int limit;
    private final int depth;
    @NotNull private final Supplier<AccessGuard> guard;

    public PackIterator(@NotNull Supplier<ObjectSource> sources, @NotNull Repository config, int limit, int depth,
                        @NotNull Supplier<AccessGuard> guard) {
        this.sources = sources;
        this.config = config;
        this.limit = limit;
        this.depth = depth;
        this.guard = guard;
    }

    /** Nothing is prepared ahead of the first repository. */
    public static void initialize() {
    }
}
