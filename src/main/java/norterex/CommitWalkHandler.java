/*
 * Turns each commit the walk reaches into a log entry, kept by id in a map shared with the caller,
 * so an entry first created as a child's parent is reused when that parent's own turn comes. The
 * walker calls handle once per commit with the commit's row index, its parent ids and the row
 * indexes of those parents. The returned list names the parents to walk on, and a null return
 * stops the walk after complete[0] is set to false. The refs of all commits are read from the
 * repository once, on the first call that needs them, and looked up per commit after that.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Does the per-commit work of the log walk: creates the commit's entry, loads its data and refs,
 * lets the ancestor scope pick the parents to follow, links the entry to their entries, records
 * the edges in the id range and hands the entry to the filter chain. It stops the walk when the
 * chain has published the limit of entries.
 */
final class CommitWalkHandler {
    @NotNull
    private final LogGraphBuilder builder;
    @NotNull
    private final GraphBuilder idRange;
    @NotNull
    private final AncestorScope ancestorScope;
    @NotNull
    private final NodeFactory nodeFactory;
    @NotNull
    private final Set<CommitId> stoppedIds;
    @NotNull
    private final Map<CommitId, CommitEntry> nodes;
    @NotNull
    private final AtomicReference<CommitInfoLoader> commitLoader;
    @NotNull
    private final CancelToken cancel;
    @NotNull
    private final Map<CommitId, CommitId> stashParents;
    @NotNull
    private final Map<CommitId, CommitId> stashFollow;
    @NotNull
    private final FilterChain chain;
    @NotNull
    private final Counter commitCount;
    @NotNull
    private final NodeCollector published;
    private final int limit;
    /**
     * One-element array the caller reads after the walk; handle writes false into slot 0 only when
     * it stops early, on cancel or at the limit, and otherwise leaves the caller's value.
     */
    private final boolean[] complete;
    /**
     * Filled by refsOf on first use, then only read; while it is empty refsOf treats the refs as
     * not yet loaded.
     */
    private final Map<CommitId, List<BranchRef2>> refsByCommit = new HashMap<>();

    CommitWalkHandler(@NotNull LogGraphBuilder builder, @NotNull GraphBuilder idRange, @Nullable CommitInfoLoader traceLoader,
                      @NotNull AncestorScope ancestorScope, @Nullable FilterChangesMode filterMode, @NotNull OnHoldProvider onHoldProvider,
                      @NotNull Dependencies dependencies, @NotNull NodeFactory nodeFactory, @NotNull Set<CommitId> stoppedIds,
                      @NotNull Map<CommitId, ? extends CommitEntry> nodes, boolean cacheSelection,
                      @NotNull AtomicReference<CommitInfoLoader> commitLoader, @NotNull CommitInfoLoader initialLoader, boolean hasSearch,
                      @NotNull WorktreeStatus worktreeStatus, @NotNull CancelToken cancel, @NotNull GroupMap stashes,
                      @NotNull Map stashParents, @NotNull Map stashFollow, @NotNull StashRefs stashRefs, @NotNull FilterChain chain,
                      @NotNull Counter commitCount, @NotNull GraphBuilderScheduler scheduler, @NotNull ObjectReader reader,
                      @NotNull NodeCollector published, @Nullable LogOptions serverFilter, @Nullable RefStore refLookup,
                      @NotNull ModelBuilderEnv modelBuilderEnv, @NotNull RowSizes rowSizes, @NotNull ColorPalette refState,
                      @NotNull PatchIdCache patchIdCache, @NotNull BranchStatus treeSync, @NotNull CommitFilter commitFilter, int limit,
                      boolean[] complete) {
        this.builder = builder;
        this.idRange = idRange;
        this.ancestorScope = ancestorScope;
        this.nodeFactory = nodeFactory;
        this.stoppedIds = stoppedIds;
        // The cast lets nodeFor put the factory's new entries into the caller's map; the map is
        // the caller's own instance, so every entry made here is visible there too.
        this.nodes = (Map<CommitId, CommitEntry>) nodes;
        this.commitLoader = commitLoader;
        this.cancel = cancel;
        this.stashParents = stashParents;
        this.stashFollow = stashFollow;
        this.chain = chain;
        this.commitCount = commitCount;
        this.published = published;
        this.limit = limit;
        this.complete = complete;
    }

    /**
     * @return the parents to follow, or null to stop the walk
     */
    @Nullable
    List<CommitId> handle(@NotNull CommitId id, int index, @NotNull CommitId[] parents, int[] parentIndexes) throws RepositoryException {
        // Checked before anything is loaded, so a cancelled walk does no more work for this commit
        // and ends marked incomplete.
        if (cancel.isCancelled()) {
            complete[0] = false;
            return null;
        }
        // the index and untracked-files commits of stashes are no commits of their own
        AncestorProcessor processor = ancestorScope.processorFor(id);
        // The empty list, unlike null, skips only this commit: the walk goes on, but no entry is
        // made and no parent is followed from here.
        if (processor == null || stashParents.containsKey(id)) {
            return Collections.emptyList();
        }

        // Either created now, or taken from the map when a child handled earlier already created
        // it as one of its parents.
        CommitEntry node = nodeFor(id, index);
        // The loader is read through the AtomicReference on every call, so a loader set by other
        // code during the walk is used from the next commit on.
        Commit2 commit = commitLoader.get().getInfo(id);
        if (node instanceof LogCommitNode commitNode) {
            commitNode.load(commit, BranchStatus.DEFAULT, builder.noteCache.notesFor(id));
        }
        node.setElements(refsOf(id));
        CommitId stashBase = stashFollow.get(id);
        // Only ids present in stashFollow are marked as stashes, with the mapped id passed along
        // as the stash's base.
        if (stashBase != null) {
            node.setStash(id, stashBase);
        }

        List<CommitId> followed = new ArrayList<>();
        // A commit in stoppedIds still gets its entry and refs but follows no parents, so the walk
        // ends below it.
        if (!stoppedIds.contains(id)) {
            for (CommitId parent : processor.processAncestors(node, parents)) {
                // Parents that are stash helper commits are dropped here too, so they never get an
                // edge or a row and are never walked.
                if (!stashParents.containsKey(parent)) {
                    followed.add(parent);
                }
            }
        }

        // The row is registered before its edges; each edge then joins this row index to a
        // parent's row index.
        idRange.addNode(index, id);
        for (CommitId parent : followed) {
            // parentIndexes runs parallel to parents: the followed id's position in parents picks
            // its row. Example: parents {A, B}, parentIndexes {7, 9}, followed [B] gives position
            // 1 and row 9. An id listed twice resolves to its first position.
            int parentIndex = parentIndexes[List.of(parents).indexOf(parent)];
            idRange.addChild(index, parentIndex);
            CommitEntry parentNode = nodeFor(parent, parentIndex);
            // Keeps a parent from being linked twice to the same entry, as can happen when the
            // same id is followed more than once.
            if (!node.getParents().contains(parentNode)) {
                node.addParent(parentNode);
            }
        }

        // The chain sees the entry only after its parent links are in place, along with the
        // followed parents as an array.
        chain.apply(node, followed.toArray(new CommitId[0]), cancel);
        commitCount.increment();
        // The limit counts entries the chain has published, not commits handled, so commits the
        // chain holds back don't use it up. Once it is reached, the walk stops and is marked
        // incomplete, and this commit's parents are not returned.
        if (published.getNodes().size() >= limit) {
            complete[0] = false;
            return null;
        }
        return followed;
    }

    @NotNull
    private CommitEntry nodeFor(@NotNull CommitId id, int index) {
        // The index and the stopped and selected flags are fixed when the entry is first created;
        // a later call for the same id with another index returns the existing entry unchanged.
        return nodes.computeIfAbsent(id, key -> nodeFactory.createNode(key, index, true, NodeKind.unknown, null, stoppedIds.contains(key),
                                                                       Objects.equals(builder.selectedCommit, key)));
    }

    @NotNull
    private List<BranchRef2> refsOf(@NotNull CommitId id) throws RepositoryException {
        if (refsByCommit.isEmpty()) {
            // Each ref under refs/ is peeled to the commit it reaches and appended to that
            // commit's list, in the order forEachRef hands them over.
            builder.repository.forEachRef("refs/", (ref, target) ->
                refsByCommit.computeIfAbsent(builder.repository.peelToCommit((CommitId) target), key -> new ArrayList<>()).add((BranchRef2) ref),
                (ref, target) -> {
                });
            CommitId head = builder.repository.getHeadCommitOrNull();
            if (head != null) {
                // HEAD goes to the front of its commit's list, ahead of that commit's branch and
                // tag refs.
                refsByCommit.computeIfAbsent(head, key -> new ArrayList<>()).addFirst(BranchRef2.HEAD);
            }
        }
        // A commit without refs gets an empty immutable list.
        return refsByCommit.getOrDefault(id, List.of());
    }
}
