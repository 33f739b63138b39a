/*
 * A value snapshot of a work tree, compared on all four fields: a change to the main work tree
 * path, the other work trees, the branch label or the stamp makes two states unequal.
 */
package norterex;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What WorktreeManager last learned of a work tree: its repository's main work tree, the others, its branch, its refs stamp. */
final class RootState {
    @NotNull
    final Path root;
    @NotNull
    final Set dependents;
    @Nullable
    final String label;
    final int stamp;

    RootState(@NotNull Path root, @NotNull Set dependents, @Nullable String label, int stamp) {
        this.root = root;
        this.dependents = dependents;
        this.label = label;
        this.stamp = stamp;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // The int stamp is checked first, then the path, the set and the label; Objects.equals
        // lets two null labels match.
        return obj instanceof RootState other && stamp == other.stamp && root.equals(other.root)
               && dependents.equals(other.dependents) && Objects.equals(label, other.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(root, dependents, label, stamp);
    }

    @Override
    public String toString() {
        // Gives, e.g., "/repo main #42 [/repo-wt]"; a null label prints as null.
        return root + " " + label + " #" + stamp + " " + dependents;
    }
}
