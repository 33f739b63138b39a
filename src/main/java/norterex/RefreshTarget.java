package norterex;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a model refresh has to bring the model to: the paths that changed, whether commits are reloaded, and what to reveal after it. */
final class RefreshTarget implements RefFilter2 {
    final boolean forced;
    final @NotNull Set<ScopedPath> paths;
    final @NotNull RefreshScope scope;
    final int id;
    final @Nullable CommitId commitId;
    final @Nullable ViewType viewType;

    RefreshTarget(boolean forced, @NotNull Set<ScopedPath> paths, @NotNull RefreshScope scope, int id, @Nullable CommitId commitId,
                  @Nullable ViewType viewType) {
        this.forced = forced;
        this.paths = Set.copyOf(paths);
        this.scope = scope;
        this.id = id;
        this.commitId = commitId;
        this.viewType = viewType;
    }

    /** The target nothing is pending for. */
    static @NotNull RefreshTarget of(int id) {
        return new RefreshTarget(false, Set.of(), RefreshScope.NONE, id, null, null);
    }

    static @NotNull String describe(int id, boolean forced, @NotNull RefreshScope scope, @NotNull Collection<ScopedPath> paths,
                                    @Nullable CommitId commitId) {
        return "R" + id + "(forced=" + forced + ";scope=" + scope + ";paths=" + paths.size() + ";commit=" + commitId + ")";
    }

    @Override
    public String toString() {
        return describe(id, forced, scope, paths, commitId);
    }
}
