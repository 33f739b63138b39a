package norterex;

import java.util.function.Predicate;

/**
 * Filters for sets of object ids.
 */
final class IdFilters {
    /** The ids to check as blobs: of an object not present the type is unknown, so every id counts. */
    static final Predicate<Object> BLOB = id -> id instanceof CommitId;

    private IdFilters() {
    }
}
