/*
 * Stop condition checked once per commit; NEVER never reports reached.
 */
package norterex;

public interface Limit {
    Limit NEVER = (commit, parents, hasChildrenInBoundary) -> false;

    boolean isLimitReached(CommitId commit, CommitId[] parents, boolean hasChildrenInBoundary);
}
