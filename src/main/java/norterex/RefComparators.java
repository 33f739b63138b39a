package norterex;

import java.util.Comparator;

/** Orders of refs. */
public final class RefComparators {
    /** By full name. */
    public static final Comparator<BranchRef2> DEFAULT = Comparator.naturalOrder();
    /** The order of ref lists: by shown name, ignoring case, then by full name. */
    public static final Comparator<BranchRef2> LIST_ORDER = Comparator.comparing(BranchRef2::getDisplayName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(DEFAULT);
    /** The last criterion of branch orders: the branch name without its remote, then the list order. */
    public static final Comparator<BranchRef2> BRANCH_TIE_BREAKER = Comparator.comparing(BranchRef2::getBaseName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(LIST_ORDER);

    private RefComparators() {
    }
}
