/*
 * Shared commit filters; ALL accepts every commit id.
 */
package norterex;

import java.util.function.Predicate;

final class CommitPredicates {
    static final Predicate<CommitId> ALL = id -> true;

    private CommitPredicates() {
    }
}
