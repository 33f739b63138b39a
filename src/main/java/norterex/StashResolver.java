/*
 * Narrows a map of commits to their stash groups down to the commits of interest, and reads stash
 * commit ids back out of such a narrowed map. forCommits builds the narrowed map that the private
 * constructor wraps, and forStash narrows it to one base commit. collectStashIds walks a model's
 * nodes and gathers the CommitId values grouped under their commits in a resolver built this way.
 */
package norterex;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the stashes that belong to the commits of a log graph.
 */
final class StashResolver {
    @NotNull
    private final GroupMap stashes;

    /**
     * The stashes made on the given commits.
     */
    @NotNull
    static StashResolver forCommits(@NotNull Set<CommitId> commits, @NotNull GroupMap stashes, @NotNull ThreadExecutor executor,
                                    @Nullable NoteSource noteSource) {
        // Starts empty, so if none of the given commits has stashes, the resolver's map has no
        // entries.
        GroupMap found = GroupMap.create();
        // Walks the stash map's keys rather than the commit set, and copies every group of each
        // matching commit.
        for (CommitId commit : stashes.keySet()) {
            if (commits.contains(commit)) {
                for (Object stash : stashes.groupsOf(commit)) {
                    found.put(commit, stash);
                }
            }
        }
        return new StashResolver(found);
    }

    /**
     * The stash with the given base commit, as the walk of a filter cache sees it.
     */
    @NotNull
    static StashResolver forStash(@NotNull CommitId base, @NotNull GroupMap stashes, @NotNull Map parentMap, @NotNull Map followMap,
                                  @NotNull StashRefs stashRefs, @Nullable RefStore refStore, @Nullable Object unused,
                                  @NotNull CommitGraphAccess access, @Nullable NoteSource noteSource) {
        // The one-element set makes this the forCommits filter limited to the base commit; Set.of
        // throws on a null base.
        return forCommits(Set.of(base), stashes, ThreadExecutor.DIRECT, noteSource);
    }

    /**
     * The stash commits belonging to entries of the model.
     */
    @NotNull
    static Set<CommitId> collectStashIds(@NotNull GraphData data, @NotNull List<? extends GraphNode> model, @NotNull RefStore refStore,
                                         @NotNull ThreadExecutor executor, @NotNull PatchIdCache patchIds, @NotNull StashResolver resolver,
                                         boolean parentOrderUnknown) {
        Set<CommitId> ids = new HashSet<>();
        for (GraphNode node : model) {
            CommitId id = node.getCommitId();
            // Nodes without a commit id add nothing.
            if (id != null) {
                for (Object stash : resolver.stashes.groupsOf(id)) {
                    // Groups that are not CommitId values are skipped, and the set keeps only one
                    // copy of a stash id found under several nodes.
                    if (stash instanceof CommitId stashId) {
                        ids.add(stashId);
                    }
                }
            }
        }
        return ids;
    }

    private StashResolver(@NotNull GroupMap stashes) {
        this.stashes = stashes;
    }

    @NotNull
    GroupMap getStashes() {
        return stashes;
    }
}
