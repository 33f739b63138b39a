package norterex;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An entry with an optional title, a list of items and an optional commit key. The static helper
 * gathers the commit ids of a collection of such entries.
 */
public interface Keyed extends Identifiable, Collectable {
    @Nullable
    String getTitle();

    @NotNull
    List getItems();

    @Nullable
    CommitId getKey();

    @NotNull
    static Set collectKeys(@NotNull Collection collection) {
        final Set keys = new HashSet();
        for (Keyed p : (Collection<Keyed>) collection) {
            // Reads getCommitId(). Null ids are skipped and repeated ids collapse into one entry
            // in the set.
            CommitId key = p.getCommitId();
            if (key != null) keys.add(key);
        }
        return keys;
    }
}
