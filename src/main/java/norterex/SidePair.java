/*
 * Holds the two sides of the pull request state: left carries the repository, its url and saved
 * pull request substitutions; right carries the user, the pull requests and the remote.
 * collectChanges classifies each pull request against the key repository and the local and remote
 * branches, producing PullRequestEntry objects through buildEntry and buildEntryWithRole. Either
 * side may be null; hasLeft and hasRight report this, and building entries requires both sides.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SidePair extends PairState {

  final @Nullable LeftEntry left;
  final @Nullable RightEntry right;

  public SidePair(@Nullable LeftEntry left, @Nullable RightEntry right) {
    this.left = left;
    this.right = right;
  }

  @Override
  public String toString() {
    // For example, a left id of 3 and no right side gives "l3,r?".
    return "l" + (left != null ? (Object) Long.valueOf(left.getId()) : "?") + ",r" + (right != null ? (Object) Long.valueOf(right.getId()) : "?");
  }

  @Override
  public @Nullable RepositoryInfo getRepo() {
    return left != null ? left.getRepository() : null;
  }

  @Override
  public @NotNull List collectChanges(@Nullable BranchSnapshot changes) {
    if (changes == null) return List.of();
    // Collectors.toMap throws IllegalStateException if two branches share a name.
    Map<BranchName, LocalBranchEntry> leftMap = changes.getLocalBranches().stream().collect(Collectors.toMap(i -> i.getName(), i -> i));
    Map<BranchName, BranchEntry> rightMap = changes.getRemoteBranches().stream().collect(Collectors.toMap(i -> i.getName(), i -> i));
    // A missing right side yields an empty list, but only after both maps are built.
    if (right == null) return List.of();
    HostUser user = right.getUser();

    List ret = new ArrayList();

    for (PullRequest tmpComment : (Iterable<PullRequest>) right.getPullRequests()) {
      PullRequest comment = tmpComment;
      Check.notNull(comment.getTitle());

      RepositoryId repoId = (RepositoryId)comment.getKey().getRepositoryId();
      // "Incoming" means the target repository is the pull request's own key repository;
      // "outgoing" means the source repository is.
      boolean filterIncoming = Objects.equals(comment.getTarget().getRepositoryId(), repoId);
      boolean filterOutgoing = Objects.equals(comment.getSource().getRepositoryId(), repoId);
      // Pull requests with neither side in the key repository are skipped.
      if (!filterIncoming && !filterOutgoing) continue;

      // Priority order is assignment, then review request, then authorship, then any other
      // incoming pull request. Only the first matching case adds an entry.
      if (comment.getAssignees().contains(user) && filterIncoming) { // User is assigned
          ret.add(buildEntry(PullRequestOption.remoteBranches.isEnabled(), leftMap, rightMap, comment, PullRequestOption.assigned.isEnabled(), repoId));
      } else if (comment.getRequestedReviewers().contains(user) && filterIncoming) { // User is requested as reviewer
        ret.add(buildEntry(PullRequestOption.remoteBranches.isEnabled(), leftMap, rightMap, comment, PullRequestOption.reviewRequested.isEnabled(), repoId));
      } else if (isOwnedBy(user, comment)) {
        if (filterOutgoing) {
          // The user's own outgoing pull requests always use the source branch as outgoing,
          // without the branch lookup in buildEntry.
          ret.add(buildEntryWithRole(leftMap, rightMap, comment, Direction.outgoing, comment.getSource().getBranch(), repoId));
        } else {
          // This branch is only reached for an authored pull request whose target is in the key
          // repository but whose source is not.
          Check.isTrue(filterIncoming);
          ret.add(buildEntry(PullRequestOption.remoteBranches.isEnabled(), leftMap, rightMap, comment, PullRequestOption.own.isEnabled(), repoId));
        }
      } else if (filterIncoming) {
        // A pull request that is only outgoing and not authored by the user adds no entry.
        ret.add(buildEntry(PullRequestOption.remoteBranches.isEnabled(), leftMap, rightMap, comment, PullRequestOption.other.isEnabled(), repoId));
      }
    }

    return ret;
  }

  @NotNull
  private PullRequestEntry buildEntry(boolean notSynced, @NotNull Map<BranchName, LocalBranchEntry> leftMap, @NotNull Map<BranchName, BranchEntry> rightMap, @NotNull PullRequest comment, boolean forLocalBranches, @NotNull RepositoryId repoId) {
    Check.notNull(right);

    BranchName baseBranch = comment.getSource().getBranch();
    Direction type;
    BranchName branch;
    // The role is outgoing if the source branch exists locally, or, when notSynced is true, exists
    // under the remote-qualified name. For example, with source "fix" absent locally but present
    // remotely as the qualified remote name, notSynced true gives outgoing on "fix"; otherwise the
    // role is incoming on the target branch.
    if (leftMap.containsKey(baseBranch) || (notSynced && rightMap.containsKey(BranchName.qualify(right.getRemote(), baseBranch)))) {
      type = Direction.outgoing;
      branch = baseBranch;
    } else {
      type = Direction.incoming;
      branch = comment.getTarget().getBranch();
    }

    return buildEntryWithRole(leftMap, rightMap, comment, type, branch, repoId);
  }

  @NotNull
  private PullRequestEntry buildEntryWithRole(@NotNull Map<BranchName, LocalBranchEntry> leftMap, @NotNull Map<BranchName, BranchEntry> rightMap, @NotNull PullRequest comment, Direction role, BranchName branch, @NotNull RepositoryId repoId) {
    Check.isTrue(branch.isValid());
    // Both sides must be present, which rules out calls on half-built pairs.
    Check.notNull(left);
    Check.notNull(this.right);

    long id = comment.getKey().getNumber();
    // Saved data is looked up by pull request number in the left side's substitutions.
    SavedPullRequest savedStatus = (SavedPullRequest) left.getSubstitutions().get(id);
    SavedState savedState = savedStatus != null ? new SavedState(savedStatus.getStatus(), savedStatus.getTimestamp()) : null;
    // Ownership here means assignment, not authorship.
    boolean isOwner = comment.getAssignees().contains(right.getUser());
    ReviewStatus pending = pendingStateOf(right, comment);

    Direction label;
    RepositoryId targetId = (RepositoryId)comment.getTarget().getRepositoryId();
    RepositoryId sourceId = (RepositoryId)comment.getSource().getRepositoryId();

    boolean targetMatchesRepo = targetId.equals(repoId);
    boolean sourceMatchesRepo = Objects.equals(sourceId, repoId);

    // Target in the repo and source not gives incoming; both in the repo keeps the given role;
    // only the source gives outgoing; neither throws.
    if (targetMatchesRepo) {
      if (!sourceMatchesRepo) {
        label = Direction.incoming;
      } else {
        label = role;
      }
    } else if (sourceMatchesRepo) {
      label = Direction.outgoing;
    } else {
      throw new BootstrapException("repositoryId=" + repoId + ";targetId=" + targetId + ";sourceId=" + sourceId);
    }

    BranchName baseBranch = (label == Direction.outgoing ? comment.getSource().getBranch() : comment.getTarget().getBranch());
    LocalBranchEntry localBranch = leftMap.get(baseBranch); // check for local
    // A local branch is preferred; the remote-qualified branch is used only when no local one
    // exists, and the result may be null.
    BranchEntry branchEntry = (localBranch != null) ? localBranch : rightMap.get(BranchName.qualify(right.getRemote(), baseBranch)); // check for remote
    CommitId commitId = ((CommitRef)comment.getSource().getHead()).getCommitId();
    BranchName remoteBranch = comment.getSource().getBranch();
    // The tip is always the source head commit on the source branch, whatever the label.
    BranchTip target = new BranchTip(commitId, remoteBranch);
    return new PullRequestEntry(label, comment, target, right.getHostType(), branchEntry, savedStatus, savedState, isOwner, pending);
  }

  @Nullable
  private static ReviewStatus pendingStateOf(@NotNull RightEntry right, PullRequest comment) {
    boolean assigned = comment.getRequestedReviewers().contains(right.getUser());

    if (comment.getReviewStates().contains(ReviewState.pending)) {
      return ReviewStatus.pending;
    } else if (comment.getReviewStates().contains(ReviewState.changes_requested)) {
      return ReviewStatus.requestForChanges;
    } else if (assigned) {
      return ReviewStatus.requested;
    } else {
      return null;
    }
  }

  private static boolean isOwnedBy(HostUser user, PullRequest comment) {
    return Objects.equals(comment.getAuthor(), user);
  }

  @Override
  public @NotNull SidePair withSubstitutions(long link, @NotNull Map substitutions) {
    // The new left side uses link as its id and keeps the url and repository. It works even when
    // left is null, in which case both become null.
    return new SidePair(new LeftEntry(link, left != null ? left.repoUrl : null, left != null ? left.getRepository() : null, substitutions), right);
  }

  @Override
  public long getRightId() {
    // Fails through Check when the right side is null; hasRight tells whether this is safe.
    return Check.notNull(right).getId();
  }

  @Override
  public boolean hasRight() {
    return right != null;
  }

  @Override
  public boolean hasLeft() {
    return left != null;
  }

  @Override
  public @NotNull RefPair createRefPair(@Nullable RepoUrl leftRef, @Nullable RepoUrl rightRef) {
    return new RefPair(leftRef, rightRef, CommitGraphLoader.COMMIT_TYPE, CommitGraphLoader.TREE_TYPE, CommitGraphLoader.BLOB_TYPE);
  }

  @Override
  public PairDetails buildFor(@Nullable RepoUrl key, @Nullable BranchSnapshot changes) {
    return buildDetails(left, right, key, changes);
  }

  @Override
  public @Nullable RepoUrl getLeftRef() {
    return left != null ? left.getRef() : null;
  }
}
