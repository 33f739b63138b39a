package norterex;

import io.vavr.collection.HashMap;
import io.vavr.collection.Map;

/**
 * An immutable store of OverlapEntry objects keyed by Identifier.
 * <p>
 * Every version of the store tracks an associated generation, which is used for cleanup.
 * Advancing the store drops entries from generations older than the configured window.
 */
final class OverlapStore {
    final Map entries;
    final long generation;

    /**
     * Creates an empty store at generation 0.
     */
    OverlapStore() {
        this(HashMap.empty(), 0);
    }

    /**
     * Creates a new version of the store.
     *
     * @param entries    current store content
     * @param generation the current store generation
     */
    private OverlapStore(Map entries, long generation) {
        this.entries = entries;
        this.generation = generation;
    }

    @Override
    public String toString() {
        return "OverlapStore[" + "store=" + entries + ", " + "generation=" + generation + "]";
    }

    /**
     * Adds an entry under the given identifier, stamped with the current generation.
     *
     * @param overlap identifier to store the entry under
     * @param entry   overlap entry
     * @return new overlap store
     */
    final OverlapStore withEntry(Identifier overlap, OverlapEntry entry) {
        return new OverlapStore(entries.put(overlap, entry.withGeneration(generation)), generation);
    }

    /**
     * Advance the store to the next generation, clearing out content from old generations.
     *
     * @return new store
     */
    final OverlapStore advance() {
        long newGeneration = generation + 1;
        long minimumGeneration = newGeneration - Config.DEFAULT.getWindow();
        return new OverlapStore(entries.filterValues(c -> ((OverlapEntry) c).generation >= minimumGeneration), newGeneration);
    }
}
