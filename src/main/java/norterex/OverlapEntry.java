package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * An entry of the {@link OverlapStore}, stamped with the store generation it was stored in: the overlap of each
 * commit with the selected commits ({@code base}) as one calculation found it.
 */
final class OverlapEntry {
    final long generation;
    @NotNull
    final io.vavr.collection.List<Identifier> base;
    @NotNull
    final Map<Identifier, ChangeResult> results;

    OverlapEntry(long generation, @NotNull io.vavr.collection.List<Identifier> base, @NotNull Map<Identifier, ChangeResult> results) {
        this.generation = generation;
        this.base = base;
        this.results = results;
    }

    /** This entry stamped with another generation. */
    OverlapEntry withGeneration(long generation) {
        return new OverlapEntry(generation, base, results);
    }
}
