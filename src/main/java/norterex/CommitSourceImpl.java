package norterex;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The commit source of a repository's log of a path (LogCache.createGraph): the commits known for the path, each with the
 * node it shows as; it starts empty and its cache updater fills it.
 */
final class CommitSourceImpl implements CommitSource {
    @NotNull
    private final RelativePath path;
    private final Map<CommitId, CommitNodeInfo> infos = new ConcurrentHashMap<>();

    private CommitSourceImpl(@NotNull RelativePath path) {
        this.path = path;
    }

    @NotNull
    static CommitSourceImpl of(@NotNull Repository6 repository, @NotNull RelativePath path) throws LayoutException {
        if (!path.isRoot() && !Repository6.isValidPath(path)) {
            throw new LayoutException("Invalid path.", "The path '" + path + "' can't be logged in " + repository.getWorkTreeOrGitDir() + ".");
        }
        return new CommitSourceImpl(path);
    }

    @NotNull
    RelativePath getPath() {
        return path;
    }

    void put(@NotNull CommitNodeInfo info) {
        infos.put(info.getId(), info);
    }

    @Override
    @Nullable
    public CommitNodeInfo getInfo(@NotNull CommitId commit) {
        return infos.get(commit);
    }

    @Override
    @NotNull
    public Set<CommitId> getCommits() {
        return Set.copyOf(infos.keySet());
    }
}
