/*
 * Shared ref filters; ALL lets every ref pass, rejecting none.
 */
package norterex;

import java.util.function.Predicate;

final class RefPredicates {
    static final Predicate<BranchRef2> ALL = ref -> true;

    private RefPredicates() {
    }
}
