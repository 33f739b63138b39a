/*
 * Holds the stash groups, patch-id cache and path limit that path tracing works from; create is
 * the only way to get one, and it passes all three on unchanged.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Traces connector paths of a log graph with its stashes.
 */
final class RepoFilter implements PathFactory {
    @NotNull
    private final GroupMap stashes;
    @NotNull
    private final PatchIdCache patchIds;
    @NotNull
    private final PathLimit limit;

    /**
     * Each call returns a new instance with the given objects stored as they are.
     */
    @NotNull
    static RepoFilter create(@NotNull GroupMap stashes, @NotNull PatchIdCache patchIds, @NotNull PathLimit limit) {
        return new RepoFilter(stashes, patchIds, limit);
    }

    private RepoFilter(@NotNull GroupMap stashes, @NotNull PatchIdCache patchIds, @NotNull PathLimit limit) {
        this.stashes = stashes;
        this.patchIds = patchIds;
        this.limit = limit;
    }
}
