package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Callback for items reached through a cursor.
 */
interface MatchAcceptor {
    boolean accept(Cursor cursor, WeightedItem query, @Nullable WeightedItem candidate, int overlap);
}
