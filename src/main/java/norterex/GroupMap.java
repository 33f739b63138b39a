package norterex;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * Groups of stash data keyed by the commit they belong to; a key can hold several groups.
 */
public final class GroupMap implements AncestorSource {
    @NotNull
    private final Map<CommitId, Set<Object>> groups;

    @NotNull
    public static GroupMap create() {
        return new GroupMap(new HashMap<>());
    }

    /**
     * A map that lists its keys in ascending order.
     */
    @NotNull
    public static GroupMap createSorted() {
        return new GroupMap(new TreeMap<>());
    }

    private GroupMap(@NotNull Map<CommitId, Set<Object>> groups) {
        this.groups = groups;
    }

    public void put(@NotNull CommitId key, @NotNull Object group) {
        groups.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(group);
    }

    @NotNull
    public Set<CommitId> keySet() {
        return Collections.unmodifiableSet(groups.keySet());
    }

    @NotNull
    public Set groupsOf(@NotNull CommitId key) {
        return groups.getOrDefault(key, Collections.emptySet());
    }

    /**
     * The commits of the node groups kept for the key.
     */
    @NotNull
    @Override
    public Set<CommitId> getAncestors(@NotNull CommitId key) {
        Set<CommitId> ids = new HashSet<>();
        for (Object group : groupsOf(key)) {
            if (group instanceof List<?> nodes) {
                for (Object node : nodes) {
                    if (node instanceof CommitEntry entry && entry.getCommitId() != null) {
                        ids.add(entry.getCommitId());
                    }
                }
            }
        }
        return ids;
    }
}
