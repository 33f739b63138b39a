/*
 * Matches a graph row for search by testing the given pattern against the commit's message, then
 * its author name, then its id in hex, then the display name of each branch ref among its items.
 * It returns at the first hit.
 */
package norterex;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/** Matches a graph row by its commit's message, author, id or the names of its refs. */
final class RowSearchMatcher implements NodeMatcher {
    @Override
    public boolean matches(@NotNull Collectable node, @NotNull Predicate<String> pattern) {
        // Rows other than commit entries never match.
        if (!(node instanceof CommitEntry entry)) {
            return false;
        }
        if (pattern.test(entry.getMessage()) || pattern.test(entry.getAuthorName())) {
            return true;
        }
        // The id may be null, in which case the hex test is skipped.
        CommitId id = CommitEntry.keyOf(entry);
        if (id != null && pattern.test(id.toHexString())) {
            return true;
        }
        // Only items that are branch refs are tested; other items are ignored.
        for (Object item : entry.getItems()) {
            if (item instanceof BranchRef2 ref && pattern.test(ref.getDisplayName())) {
                return true;
            }
        }
        return false;
    }
}
