package norterex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LogBranchState {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.log.branches");
  private static final boolean showAllRefsOnBranches = new ShowAllRefsOption().getValue();

  // how many commits a walk looks through before it gives up
  private static final int WALK_LIMIT = 50_000;

  /**
   * The refs of the commit details for the selected commit, read with the pure-Java store: the refs at the commit, the closest
   * tags below it, the branches it is on (their first-parent line passes it), the branches it was merged to, and for each
   * local branch how far it is ahead of and behind its remote counterparts.
   */
  public static LogBranchState load(
          @NotNull CommitId selectedCommitId,
          @NotNull GraphData repo,
          @NotNull GraphModel graphModel,
          @NotNull Repository6 repository,
          @NotNull CancelToken token,
          @Nullable LogBranchState prev) throws RepositoryException {
    if (!isRebuildNeeded(graphModel, repo, prev) &&
            selectedCommitId.equals(prev.commitId)) {
      return prev;
    }
    final CommitWalk walk = new CommitWalk(repository, token);
    // the refs at the commit itself
    final Set<BranchRef2> atCommit = new HashSet<>(graphModel.getRefs(selectedCommitId));
    for (Map.Entry<BranchRef2, CommitId> entry : repo.getMap().entrySet()) {
      if (selectedCommitId.equals(Repository6.peelToCommitOrNull(entry.getValue(), repository))) {
        atCommit.add(entry.getKey());
      }
    }
    atCommit.remove(BranchRef2.HEAD);

    final Set<BranchRef2> onBranches = new HashSet<>();
    final Set<BranchRef2> mergedTo = new HashSet<>();
    for (Map.Entry<BranchRef2, CommitId> entry : repo.getMap().entrySet()) {
      final BranchRef2 ref = entry.getKey();
      if (ref.isTag() || BranchRef2.HEAD.equals(ref) || !isVisible(ref)) {
        continue;
      }
      if (walk.isOnFirstParents(entry.getValue(), selectedCommitId)) {
        onBranches.add(ref);
      } else if (walk.reaches(entry.getValue(), selectedCommitId)) {
        mergedTo.add(ref);
      }
    }

    // reuse the previous reference map as long as the repository is the same
    Map<BranchRef2, List<BranchDelta>> refMap = prev != null && prev.repository == repo ?
            prev.refMap :
            buildRefMap(repo, walk);
    return new LogBranchState(
            selectedCommitId,
            walk.closestTags(selectedCommitId, repo),
            Collections.emptySet(),
            atCommit,
            onBranches,
            mergedTo,
            graphModel,
            repo,
            refMap
    );
  }

  private static Map<BranchRef2, List<BranchDelta>> buildRefMap(GraphData repo, CommitWalk walk) throws RepositoryException {
    KeyedSets refNameMapper = KeyedSets.create();
    for (BranchRef2 ref : repo.getMap().keySet()) {
      if (ref.isRemoteBranch()) {
        refNameMapper.put(ref.getShortName().substring(ref.getShortName().indexOf('/') + 1), ref);
      }
    }
    Map<BranchRef2, List<BranchDelta>> result = new HashMap<>();
    for (BranchRef2 key : repo.getMap().keySet()) {
      if (!key.isLocalBranch()) {
        continue;
      }
      final Set<BranchRef2> set = new HashSet<>(refNameMapper.get(key.getShortName()));
      BranchRef2 tracked = repo.getRefRelations().getRelatedRef(key);
      if (tracked != null && tracked.isRemoteBranch() && repo.getMap().containsKey(tracked)) {
        set.add(tracked);
      }
      // sort so that the tracked ref comes first
      Comparator<BranchRef2> sortingComparator = Comparator.<BranchRef2>comparingInt(r -> r.equals(tracked) ? 0 : 1)
              .thenComparing(Comparator.naturalOrder());
      final List<BranchDelta> branchInfos = new ArrayList<>();
      CommitId sourceCommit = repo.getMap().get(key);
      // get all alternatives/remote tracking refs to calculate their commit deltas
      for (final BranchRef2 ref : Joiner.sorted(set, sortingComparator)) {
        CommitId targetCommit = repo.getMap().get(ref);
        int ahead = 0;
        int behind = 0;
        if (!sourceCommit.equals(targetCommit)) {
          // count the commits ahead and behind of the tracking or remote tracking ref
          Set<CommitId> sourceCommits = walk.ancestors(sourceCommit);
          Set<CommitId> targetCommits = walk.ancestors(targetCommit);
          ahead = (int) sourceCommits.stream().filter(c -> !targetCommits.contains(c)).count();
          behind = (int) targetCommits.stream().filter(c -> !sourceCommits.contains(c)).count();
        }
        branchInfos.add(new BranchDelta(ref, ahead, behind));
      }
      result.put(key, List.copyOf(branchInfos));
    }
    return result;
  }

  public static boolean isRebuildNeeded(@NotNull GraphModel graphModel, @Nullable GraphData repo, @Nullable LogBranchState prev) {
    return prev == null || repo != prev.repository || graphModel != prev.graphCache;
  }

  /** Walks the parents of commits, each walk at most {@link #WALK_LIMIT} commits far. */
  private static final class CommitWalk {
    private final Repository6 repository;
    private final CancelToken token;
    private final Map<CommitId, List<CommitId>> parents = new HashMap<>();

    CommitWalk(Repository6 repository, CancelToken token) {
      this.repository = repository;
      this.token = token;
    }

    List<CommitId> parentsOf(CommitId id) throws RepositoryException {
      GraphException.checkCancelled(token);
      List<CommitId> result = parents.get(id);
      if (result == null) {
        Commit2 commit = repository.readTree(id);
        result = commit.getParents();
        parents.put(id, result);
      }
      return result;
    }

    boolean isOnFirstParents(CommitId tip, CommitId commit) throws RepositoryException {
      CommitId id = Repository6.peelToCommitOrNull(tip, repository);
      for (int i = 0; id != null && i < WALK_LIMIT; i++) {
        if (id.equals(commit)) {
          return true;
        }
        List<CommitId> list = parentsOf(id);
        id = list.isEmpty() ? null : list.getFirst();
      }
      return false;
    }

    boolean reaches(CommitId tip, CommitId commit) throws RepositoryException {
      return ancestors(tip).contains(commit);
    }

    /** The commit and its ancestors. */
    Set<CommitId> ancestors(CommitId tip) throws RepositoryException {
      CommitId start = Repository6.peelToCommitOrNull(tip, repository);
      Set<CommitId> seen = new HashSet<>();
      if (start == null) {
        return seen;
      }
      ArrayDeque<CommitId> queue = new ArrayDeque<>(List.of(start));
      seen.add(start);
      while (!queue.isEmpty() && seen.size() < WALK_LIMIT) {
        for (CommitId parent : parentsOf(queue.removeFirst())) {
          if (seen.add(parent)) {
            queue.addLast(parent);
          }
        }
      }
      return seen;
    }

    /** The tags of the nearest tagged ancestors of the commit (the commit's own tags aside). */
    Set<BranchRef2> closestTags(CommitId commit, GraphData repo) throws RepositoryException {
      Map<CommitId, Set<BranchRef2>> tagsByCommit = new HashMap<>();
      for (Map.Entry<BranchRef2, CommitId> entry : repo.getMap().entrySet()) {
        if (entry.getKey().isTag()) {
          CommitId tagged = Repository6.peelToCommitOrNull(entry.getValue(), repository);
          if (tagged != null) {
            tagsByCommit.computeIfAbsent(tagged, c -> new HashSet<>()).add(entry.getKey());
          }
        }
      }
      Set<BranchRef2> result = new HashSet<>();
      if (tagsByCommit.isEmpty()) {
        return result;
      }
      ArrayDeque<CommitId> queue = new ArrayDeque<>(parentsOf(commit));
      Set<CommitId> seen = new HashSet<>(queue);
      while (!queue.isEmpty() && seen.size() < WALK_LIMIT) {
        CommitId id = queue.removeFirst();
        Set<BranchRef2> tags = tagsByCommit.get(id);
        if (tags != null) {
          // a path ends at its first tagged commit
          result.addAll(tags);
          continue;
        }
        for (CommitId parent : parentsOf(id)) {
          if (seen.add(parent)) {
            queue.addLast(parent);
          }
        }
      }
      return result;
    }
  }

  private static boolean isVisible(BranchRef2 branchRef) {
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
  private final GraphData repository;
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
          @NotNull GraphData repository,
          @NotNull Map<BranchRef2, List<BranchDelta>> refsPopupData
  ) {
    this.commitId = selectedCommitId;
    this.commits = Set.copyOf(commits);
    this.refs = Set.copyOf(refs);
    this.excludedRefs = Set.copyOf(excludedRefs);
    this.candidateRefs = candidateRefs;
    this.otherRefs = otherRefs;
    this.graphCache = graphCache;
    this.repository = repository;
    this.refMap = Map.copyOf(refsPopupData);
  }

  @NotNull
  public List<BranchDelta> getRefDetails(@NotNull BranchRef2 ref) {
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
    Set<BranchRef2> others = new HashSet<>(candidateRefs);
    others.removeAll(excludedRefs);
    return Collections.unmodifiableSet(others);
  }

  @NotNull
  public Set<BranchRef2> getOtherRefs() {
    return Collections.unmodifiableSet(otherRefs);
  }

}
