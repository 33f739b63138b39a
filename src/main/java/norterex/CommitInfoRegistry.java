package norterex;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** The commit infos of each repository, kept from one view state to the next. */
final class CommitInfoRegistry {
    private static final CommitInfoRegistry instance = new CommitInfoRegistry();

    private final Map<Path, TopoCommitCache> infos = new HashMap<>();

    @NotNull
    static CommitInfoRegistry getInstance() {
        return instance;
    }

    @NotNull
    synchronized TopoCommitCache getCommitInfo(@NotNull RepositoryLayout layout) {
        return infos.computeIfAbsent(layout.getCommonDir(), dir -> TopoCommitCache.create());
    }
}
