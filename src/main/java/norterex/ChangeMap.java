/*
 * Collects changed paths for a refresh and keeps one scope per path. put merges a newly reported
 * scope with the stored one through WatchScope.merge, and addAll feeds each FileChange of a set
 * through put. getChanges builds a new set of FileChange from the map's current entries.
 */
package norterex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The changed paths collected for a refresh, each with the widest scope reported for it. */
final class ChangeMap {
    private final Map<RelativePath, WatchScope> changes = new HashMap<>();

    @Nullable
    WatchScope get(@NotNull RelativePath path) {
        return changes.get(path);
    }

    void put(@NotNull RelativePath path, @NotNull WatchScope scope) {
        // For a path not yet stored, get returns null, so merge is passed null as the old scope.
        changes.put(path, WatchScope.merge(changes.get(path), scope));
    }

    void addAll(@NotNull Set<FileChange> added) {
        for (FileChange change : added) {
            put(change.path, change.scope);
        }
    }

    int size() {
        return changes.size();
    }

    boolean isEmpty() {
        return changes.isEmpty();
    }

    @NotNull
    Set<FileChange> getChanges() {
        final Set<FileChange> result = new HashSet<>();
        for (Map.Entry<RelativePath, WatchScope> entry : changes.entrySet()) {
            result.add(new FileChange(entry.getKey(), entry.getValue()));
        }
        return result;
    }
}
