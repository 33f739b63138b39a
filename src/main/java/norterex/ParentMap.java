/*
 * Views commit parent data as two key-value walks: id to ParentInfo, and id to parent id list.
 * Static factories wrap a commit list. The default methods derive keys, roots and coverage only
 * through these walks, so every implementation shares them.
 */
package norterex;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

public interface ParentMap {
    void forEachValue(@NotNull BiConsumer consumer);

    void forEachParents(@NotNull BiConsumer consumer);

    /**
     * Roots are commits with no parents or with a parent outside the keys, so boundary commits
     * count too. Example: keys {A, B}, A to [B], B to [C] gives {B}.
     */
    @NotNull
    public static Set<CommitId> findRoots(@NotNull ParentMap parentMap) {
        Set<CommitId> keys = parentMap.keys();
        HashSet<CommitId> parentless = new HashSet<>();

        parentMap.forEachParents((BiConsumer<CommitId, List<CommitId>>) (commitId, parents) -> {
            if (parents.isEmpty() || !keys.containsAll(parents)) {
                parentless.add(commitId);
            }
        });

        return parentless;
    }

    @NotNull
    static ParentMap fromList(@NotNull List<CommitEntry> list) {
        return new CommitListParentMap(list);
    }

    /**
     * LinkedHashMaps keep the list order; a repeated id overwrites its earlier entry in place.
     */
    @NotNull
    static ParentMap fromCommits(@NotNull List<CommitEntry> commits) {
        Map<CommitId, CommitChanges> valueMap = new LinkedHashMap<>();
        Map<CommitId, List<CommitId>> parentMap = new LinkedHashMap<>();

        for (CommitEntry commit : commits) {
            CommitId id = commit.getCommitId();
            valueMap.put(id, commit.getParentInfo());
            parentMap.put(id, parentsOf(commit));
        }

        return new SimpleParentMap(valueMap, parentMap);
    }

    @NotNull
    default Set<CommitId> keys() {
        HashSet<CommitId> ids = new HashSet<>();
        forEachValue((BiConsumer<CommitId, CommitChanges>) (commitId, l) -> ids.add(commitId));
        return ids;
    }

    /**
     * Parent ids become known only when a known commit is visited, so a parent must come after its
     * child in the walk to extend the chain. True when every requested commit was visited and
     * became known.
     */
    default boolean covers(@NotNull Set<CommitId> identifierSet, @NotNull Set<CommitId> commits) {
        Set<CommitId> known = new HashSet<>(identifierSet);
        Set<CommitId> remaining = new HashSet<>(commits);

        forEachValue((BiConsumer<CommitId, CommitChanges>) (id, l) -> {
            remaining.remove(id);

            if (known.contains(id) && l != null) {
                known.addAll(l.getParentIds());
            }
        });

        return remaining.isEmpty() && known.containsAll(commits);
    }

    @NotNull
    private static List<CommitId> parentsOf(@NotNull CommitEntry c) {
        return c.getParents().stream().map(parent -> parent.getCommitId()).toList();
    }
}
