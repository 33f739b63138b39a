/*
 * Computes, for one selected log commit, which refs relate to it: tags reached through a jump tree
 * built one way, refs reached through the reverse tree, the commit's lane refs and its unrelated
 * refs. It also builds ahead and behind counts for each local branch against same-named and
 * tracked remote branches. load returns prev unchanged when the repository instance, graph
 * compatibility and selected commit all match. It reuses prev's ref map whenever the repository
 * instance matches. The Repository6 overload derives or reuses the RepositoryState from the log
 * table, supplies a fresh CommitCache and delegates to the main load.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LogBranchState {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.log.branches");
  /**
   * Read once when the class initializes, so a later change to the property does not affect
   * visibility until the class is loaded again.
   */
  private static final boolean showAllRefsOnBranches = new ShowAllRefsOption().getValue();

  public static LogBranchState load(
          @NotNull CommitId selectedCommitId,
          @NotNull RepositoryState repo,
          @NotNull GraphModel graphModel,
          @NotNull CommitCache commitCache,
          @NotNull RepositorySettings settings,
          @NotNull CancelToken token,
          @Nullable LogBranchState prev) throws RepositoryException {
    // prev.commitId is only reached when isRebuildNeeded is false, which requires prev to be
    // non-null.
    if (!isRebuildNeeded(graphModel, repo, prev) &&
            selectedCommitId.equals(prev.commitId)) {
      return prev;
    } else {
      final RepositoryState repoRefs = repo;
      final Set<CommitId> candidateCommitIds = new HashSet<>();
      final Set<BranchRef2> unrelatedRefs = new HashSet<>(graphModel.getUnrelatedRefs(selectedCommitId));
      // HEAD is never treated as unrelated, so it cannot be stripped from the candidates later.
      unrelatedRefs.remove(BranchRef2.HEAD);
      final BranchFilter activeBranchesFilter =
              graphModel.getActiveBranchesFilter();
      // The collector shares candidateCommitIds with the loop below, so commits it adds during
      // layout join the same candidate set.
      final RefCommitCollector commitVisitor =
              RefCommitCollector.create(repoRefs, candidateCommitIds, commitCache, settings);
      final LaneRefs lane = GraphModel
              .layout(graphModel, new HashSet<>(repoRefs.getCommitIds()), Collections.singleton(selectedCommitId), commitVisitor, new CancelMonitor(token))
              .getResult()
              .getLane(selectedCommitId);
      commitCache.access(commits -> {
        for (BranchRef2 ref : repoRefs.getRefs()) {
          CommitId refCommitId = repoRefs.getCommitId(ref);
          // A ref whose commit is missing from the cache is skipped. It is logged, not failed, so
          // one stale ref does not abort the load.
          if (commits.getCommit(refCommitId) == null) {
            LOG.debug("Commit '" + refCommitId + "' not present in cache.");
          } else if (BranchFilter.matches(ref, activeBranchesFilter)) {
            candidateCommitIds.add(refCommitId);
          } else if (isVisible(ref)) {
            candidateCommitIds.add(refCommitId);
          }
        }
      });
      // reuse the previous reference map as long as the repository is the same
      Map<BranchRef2, List<BranchDelta>> refMap = prev != null && prev.repository == repo ?
              prev.refMap :
              buildRefMap(repo, commitCache, settings, token);
      // build the tree of reference. Only the node matching the selected commit is relevant
      final JumpTree jumpTree = JumpTree.build(candidateCommitIds, selectedCommitId, false, commitCache);
      final JumpTreeNode jumpTreeRootNode = jumpTree.getRoot();
      // If the tree is not rooted at the selected commit, every ref set is empty, but the ref map
      // is still carried over.
      if (jumpTreeRootNode != null && Objects.equals(jumpTreeRootNode.getCommitId(), selectedCommitId)) {
        KeyedSets<CommitId, BranchRef2> refMapper = GraphModel.getRefsByCommit(graphModel);
        Set<BranchRef2> unreachableRefs = new HashSet<>();
        Set<BranchRef2> candidateRefs = new HashSet<>();
        Set<JumpTreeNode> treeNodes = new HashSet<>();
        jumpTree.visit(jumpTreeRootNode, (commit, children) -> {
          Set<BranchRef2> refs = collectRefs(commit.getCommitId(), refMapper, true);
          Set<BranchRef2> reachableRefs = refs.stream().filter(BranchRef2::isTag).collect(Collectors.toSet());
          Set<BranchRef2> selectedRefs = refs.stream().filter(r -> !r.isTag()).collect(Collectors.toSet());
          // add all reachable refs as long as they have not been added earlier
          if (!reachableRefs.isEmpty() && !treeNodes.contains(commit)) {
            candidateRefs.addAll(reachableRefs);
            treeNodes.add(commit);
          }
          if (treeNodes.contains(commit)) {
            // mark all child nodes as well
            children.iterate(c -> treeNodes.add(c));
          }
          unreachableRefs.addAll(selectedRefs);
        });
        // build the tree in the other direction and collect the refs found there
        final JumpTree jumpTree2 = JumpTree.build(candidateCommitIds, selectedCommitId, true, commitCache);
        Set<BranchRef2> upwardRefs = new HashSet<>();
        jumpTree2.visit(jumpTreeRootNode, (c, children) ->
                upwardRefs.addAll(collectRefs(c.getCommitId(), refMapper, false))
        );
        // remove "candidate" refs from the set of "other" refs
        unreachableRefs.removeAll(upwardRefs);

        // remove the "excluded" (unrelated) refs
        candidateRefs.removeAll(unrelatedRefs);

        // The argument order maps the tag candidates to commits, the lane refs to refs, the
        // unrelated refs to excludedRefs, upwardRefs to candidateRefs and unreachableRefs to
        // otherRefs.
        return new LogBranchState(
                selectedCommitId,
                candidateRefs,
                LaneRefs.getRefs(lane),
                unrelatedRefs,
                upwardRefs,
                unreachableRefs,
                graphModel,
                repo,
                refMap
        );
      } else {
        return new LogBranchState(
                selectedCommitId,
                Collections.emptySet(),
                Collections.emptySet(),
                Collections.emptySet(),
                Collections.emptySet(),
                Collections.emptySet(),
                graphModel,
                repo,
                refMap
        );
      }
    }
  }

  /**
   * The present callers' entry (CommitFilesUpdater's details task): the log's ref table and graph, the commits read with
   * the pure-Java store.
   */
  public static LogBranchState load(
          @NotNull CommitId selectedCommitId,
          @NotNull GraphData logTable,
          @NotNull GraphModel graphModel,
          @NotNull Repository6 repository,
          @NotNull CancelToken token,
          @Nullable LogBranchState prev) throws RepositoryException {
    // The settings argument is a lambda that always yields the given repository.
    return load(selectedCommitId, stateOf(logTable, repository, prev), graphModel, new CommitCache(), () -> repository, token, prev);
  }

  public static boolean isRebuildNeeded(@NotNull GraphModel graphModel, @NotNull GraphData logTable, @Nullable LogBranchState prev) {
    // A null repo never equals prev.repository, so a different log table always forces a rebuild.
    final RepositoryState repo = prev != null && prev.repository.getSource() == logTable ? prev.repository : null;
    return isRebuildNeeded(graphModel, repo, prev);
  }

  // the previous state's refs as long as the ref table is the same, so that its reference map is reused
  @NotNull
  private static RepositoryState stateOf(@NotNull GraphData logTable, @NotNull Repository6 repository, @Nullable LogBranchState prev) {
    return prev != null && prev.repository.getSource() == logTable ? prev.repository : RepositoryState.of(logTable, repository);
  }

  /**
   * Builds the ref map. Remote branches are grouped by base name, skipping remote HEAD. Each local
   * branch then gets the remotes sharing its short name plus its tracked remote, with ahead and
   * behind counts for each. For example, local main with origin/main tracked and upstream/main
   * present gives [origin/main, upstream/main] in that order.
   */
  private static Map<BranchRef2, List<BranchDelta>> buildRefMap(RepositoryState repo, CommitCache commitCache, RepositorySettings settings, CancelToken token) throws RepositoryException {
    KeyedSets<String, BranchRef2> refNameMapper = KeyedSets.create();
    for (BranchRef2 ref : repo.getRefs()) {
      if (ref.isRemoteBranch() && !ref.getBaseName().equals("HEAD")) {
        refNameMapper.put(ref.getBaseName(), ref);
      }
    }
    Map<BranchRef2, List<BranchDelta>> result = new HashMap<>();
    for (BranchRef2 key : repo.getRefs()) {
      if (!key.isLocalBranch()) {
        continue;
      }
      // The group is copied, so adding the tracked ref below leaves refNameMapper untouched.
      final Set<BranchRef2> set = new HashSet<>(refNameMapper.get(key.getShortName()));
      BranchRef2 tracked = repo.getTrackedRef(key);
      // A tracked ref that is not a remote branch, such as another local branch, is not compared.
      if (tracked != null && tracked.isRemoteBranch()) {
        set.add(tracked);
      }
      // sort so that the tracked ref comes first
      Comparator<BranchRef2> sortingComparator = Comparator.<BranchRef2>comparingInt(r -> r.equals(tracked) ? 0 : 1)
              .thenComparing(RefComparators.DEFAULT);
      final List<BranchDelta> branchInfos = new ArrayList<>();
      CommitId sourceCommit = repo.getCommitId(key);
      // get all alternatives/remote tracking refs to calculate their commit deltas
      for (final BranchRef2 ref : Joiner.sorted(set, sortingComparator)) {
        CommitId targetCommit = repo.getCommitId(ref);
        int ahead = 0;
        int behind = 0;
        // Refs on the same commit are recorded as 0 ahead and 0 behind without walking.
        if (!sourceCommit.equals(targetCommit)) {
          // count the commits ahead and behind of the tracking or remote tracking ref
          final List aheadCommits = new ArrayList<>();
          final List behindCommits = new ArrayList<>();
          final AheadBehindWalker walker = AheadBehindWalker.create(commitCache, settings);
          walker.setSource(sourceCommit);
          walker.setTarget(targetCommit);
          // Walking may throw RepositoryException, which aborts the whole map.
          walker.collect(aheadCommits, behindCommits, null, token);
          ahead = aheadCommits.size();
          behind = behindCommits.size();
        }
        branchInfos.add(new BranchDelta(ref, ahead, behind));
      }
      // Stored as an immutable list so a shared, reused map cannot be altered by callers.
      result.put(key, List.copyOf(branchInfos));
    }
    return result;
  }

  @NotNull
  private static Set<BranchRef2> collectRefs(@NotNull final CommitId commitId, KeyedSets<CommitId, BranchRef2> refMapper, boolean filterEager) {
    final Set<BranchRef2> allRefs = refMapper.get(commitId);
    if (allRefs.isEmpty()) {
      // The empty set from refMapper is returned as is, not copied.
      return allRefs;
    } else {
      Set<BranchRef2> refs = new HashSet<>();
      for (BranchRef2 r : allRefs) {
        if (BranchRef2.HEAD.equals(r)) {
          continue;
        }
        if (isVisible(r) || (filterEager && r.isTag())) {
          refs.add(r);
        }
      }
      refs.remove(BranchRef2.HEAD);
      return refs;
    }
  }

  public static boolean isRebuildNeeded(@NotNull GraphModel graphModel, @Nullable RepositoryState repo, @Nullable LogBranchState prev) {
    // Compares the repository state by instance; equal content in a new instance still counts as
    // changed.
    return prev == null || repo != prev.repository || !GraphModel.isCompatible(graphModel, prev.graphCache);
  }

  private static boolean isVisible(BranchRef2 branchRef) {
    // Local and remote branches are always visible; other refs are visible only when the option is
    // on.
    return branchRef.isLocalBranch() || branchRef.isRemoteBranch() || showAllRefsOnBranches;
  }

  // the selected commit against which this data was computed
  @NotNull
  private final CommitId commitId;
  @NotNull
  private final Set<BranchRef2> commits;
  @NotNull
  private final Set<BranchRef2> refs;
  @NotNull
  private final Set<BranchRef2> excludedRefs;
  @NotNull
  private final Set<BranchRef2> candidateRefs;
  @NotNull
  private final Set<BranchRef2> otherRefs;
  @NotNull
  private final GraphModel graphCache;
  @NotNull
  private final RepositoryState repository;
  @NotNull
  private final Map<BranchRef2, List<BranchDelta>> refMap;


  private LogBranchState(
          @NotNull CommitId selectedCommitId,
          @NotNull Set<BranchRef2> commits,
          @NotNull Set<BranchRef2> refs,
          @NotNull Set<BranchRef2> excludedRefs,
          @NotNull Set<BranchRef2> candidateRefs,
          @NotNull Set<BranchRef2> otherRefs,
          @NotNull GraphModel graphCache,
          @NotNull RepositoryState repository,
          @NotNull Map<BranchRef2, List<BranchDelta>> refsPopupData
  ) {
    this.commitId = selectedCommitId;
    this.commits = Set.copyOf(commits);
    this.refs = Set.copyOf(refs);
    this.excludedRefs = Set.copyOf(excludedRefs);
    // These two sets are stored without copying; their getters wrap or copy them instead.
    this.candidateRefs = candidateRefs;
    this.otherRefs = otherRefs;
    this.graphCache = graphCache;
    this.repository = repository;
    // Map.copyOf rejects null keys and values and yields an immutable map.
    this.refMap = Map.copyOf(refsPopupData);
  }

  @NotNull
  public List<BranchDelta> getRefDetails(@NotNull BranchRef2 ref) {
    // Only local branches have entries, so a tag or remote branch returns an empty list.
    return refMap.getOrDefault(ref, Collections.emptyList());
  }

  @NotNull
  public Set<BranchRef2> getCommits() {
    return commits;
  }

  @NotNull
  public Set<BranchRef2> getRefs() {
    return refs;
  }

  @NotNull
  public Set<BranchRef2> getExcludedRefs() {
    return excludedRefs;
  }

  @NotNull
  public Set<BranchRef2> getCandidateRefs() {
    // Excluded refs are subtracted on each call, and the result is a fresh unmodifiable copy.
    Set<BranchRef2> others = new HashSet<>(candidateRefs);
    others.removeAll(excludedRefs);
    return Collections.unmodifiableSet(others);
  }

  @NotNull
  public Set<BranchRef2> getOtherRefs() {
    return Collections.unmodifiableSet(otherRefs);
  }

}
