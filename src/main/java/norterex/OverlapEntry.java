package norterex;

/**
 * An entry of the {@link OverlapStore}, stamped with the store generation it was stored in.
 */
final class OverlapEntry {
    final long generation;

    OverlapEntry(long generation) {
        this.generation = generation;
    }

    /** This entry stamped with another generation. */
    OverlapEntry withGeneration(long generation) {
        return new OverlapEntry(generation);
    }
}
