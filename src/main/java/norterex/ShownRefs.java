/*
 * Immutable snapshot of the branches, tags and remotes to show, with value equality so two
 * snapshots can be compared to detect a change. The constructor copies each set with Set.copyOf,
 * which rejects null sets and null elements, and later changes to the caller's sets have no effect
 * here.
 */
package norterex;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShownRefs {
    private final @NotNull Set branches;

    public static ShownRefs empty() {
        // Built from empty sets, so the result equals any other snapshot holding no refs.
        return new ShownRefs(Collections.emptySet(), Collections.emptySet(), Collections.emptySet());
    }

    private final @NotNull Set tags;

    private final @NotNull Set remotes;

    public ShownRefs(@NotNull Set branches, @NotNull Set tags, @NotNull Set remotes) {
        this.branches = Set.copyOf(branches);
        this.tags = Set.copyOf(tags);
        this.remotes = Set.copyOf(remotes);
    }

    @Override
    public int hashCode() {
        // XOR of the three set hashes, so equal snapshots always give equal values.
        return branches.hashCode() ^ tags.hashCode() ^ remotes.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Requires an exact class match, so a subclass instance never equals a plain ShownRefs.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        final ShownRefs other = (ShownRefs)obj;
        return Objects.equals(branches, other.branches)
               && Objects.equals(tags, other.tags)
               && Objects.equals(remotes, other.remotes);
    }

    @NotNull
    public Set<CommitId> getBranches() { @NotNull Set $result = branches; return $result; }

    @NotNull
    public Set<CommitId> getTags() { @NotNull Set $result = tags; return $result; }

    @NotNull
    public Set<BranchRef2> getRemotes() { @NotNull Set $result = remotes; return $result; }
}
