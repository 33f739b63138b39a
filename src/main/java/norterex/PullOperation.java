/*
 * Runs a fetch, optionally followed by pull steps, as a repository task and returns a one-line
 * summary. It snapshots the refs, then fetches either every remote with a fetch spec or only the
 * target's remote. After a retrack it takes a new snapshot, and when a target is set and a pull is
 * requested it moves non-checked-out local branches, may prune branches whose upstream vanished,
 * and runs the submodule update. Each remote then goes through RemoteUpdater, and a last snapshot
 * is compared with the first to count changed remote and local branches. Every snapshot after the
 * first is taken after a retrack, so each step compares against refs that include the previous
 * steps.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PullOperation extends RepositoryTask implements PullCapability {
  /**
   * Read through getValue on every execute, so a changed setting applies to the next run.
   */
  private static final BooleanProp allowDirtyWtProp = new PullAllowDirtyWtOption();

  private static final Logger log = LoggerFactory.getLogger("norterex.std.pull");

  /**
   * Null means every configured remote is fetched and the branch update, pruning and submodule
   * steps are skipped even when doPull is set.
   */
  private final @Nullable Remote target;
  private final SubmoduleArgs submoduleUpdateMode;
  private final SubmoduleConfig submoduleConfig;
  private final boolean doPull;
  /**
   * Only matters with a target and doPull: the fetch then covers all remotes instead of only the
   * target's.
   */
  private final boolean isDoubleFetch;
  /**
   * Enables pruneObsoleteBranches, which only runs when the pull steps run.
   */
  private final boolean isPrune;
  /**
   * Error reporter handed to the submodule update run.
   */
  private final ErrorReporter progress;

  public PullOperation(@NotNull ObjectReader reader, @Nullable Remote target,
                       boolean doPull, boolean isDoubleFetch, boolean prune,
                       @Nullable SubmoduleArgs submoduleUpdateMode,
                       @NotNull SubmoduleConfig submoduleConfig, @NotNull ErrorReporter progress) {
    super(reader);
    this.target = target;
    this.submoduleUpdateMode = submoduleUpdateMode;
    this.submoduleConfig = submoduleConfig;
    this.doPull = doPull;
    this.isDoubleFetch = isDoubleFetch;
    this.isPrune = prune;
    this.progress = progress;
  }

  @Override
  public boolean isRemoteRequired() {
    return true;
  }

  @Override
  protected EdtTask execute(final @NotNull TreeKey myTraceContext, final @NotNull Repository7 repository, final @NotNull ExecutionScope executionScope,
                            final @NotNull ProgressMonitor trace, final @NotNull Action3 progressMonitor, final @NotNull CancelToken cancel) throws RepositoryException {
    if (doPull && !allowDirtyWtProp.getValue()) {
      logStep("pulling", repository);
    }
    final Config2 source = repository.getConfig();
    final Repository6 targetMgr = source.getRepository();
    final FetchSettings settings = FetchSettings.of(source);
    // Submodules are updated only for a pull with an update mode when the fetch settings enable
    // it; with doPull false this is false whatever the settings say.
    final boolean fetchSubmodules = doPull && submoduleUpdateMode != null && SubmoduleUpdater.isEnabled(settings);

    // Pre-fetch snapshot; later snapshots are compared with it to find moved, replaced or vanished
    // refs.
    final ChangeLogEntry initialLog = RefreshContext.create(targetMgr);
    final CommandOutput trace1 = executionScope.getOutput();

    final SubmoduleUpdate fetcher;
    final List localRemotes;
    // Three cases: no target fetches all remotes and prepares no pull steps; a target with doPull
    // and isDoubleFetch prepares the submodule update and fetches all remotes; any other target
    // fetches only its remote and prepares the update only for a pull.
    if (target == null) {
      fetcher = null;
      localRemotes = fetchRemotes(myTraceContext, settings, repository, trace1, progressMonitor);
    } else if (doPull && isDoubleFetch) {
      log.info("Fetch " + myTraceContext + " (remote=" + target + ";updateSubmodules=" + fetchSubmodules + ";pull+fetchAll)");
      fetcher = updateSubmodules(repository);
      localRemotes = fetchRemotes(myTraceContext, settings, repository, trace1, progressMonitor);
    } else {
      log.info("Fetch " + myTraceContext + " (remote=" + target + ";updateSubmodules=" + fetchSubmodules + ";pull=" + doPull + ")");
      fetcher = doPull ? updateSubmodules(repository) : null;
      final Remote r = Check.require(target.getTarget());
      localRemotes = Collections.singletonList(r);
      // The fetch reports into ProgressSplitter slice 0 of 2, and the submodule run below uses
      // slice 1 of 2 of the same monitor.
      fetchRemote(r, settings, repository, trace1, ProgressSplitter.split(progressMonitor, 0L, 2L));
    }

    targetMgr.retrack();
    // Taken after the retrack so it reflects the fetch; branch updates and pruning compare it with
    // initialLog.
    final ChangeLogEntry preUpdateLog = RefreshContext.create(targetMgr);

    if (fetcher != null) {
      final Worktrees worktrees = Worktrees.of(source);
      // The walk context uses the post-fetch ref table and the set of branches that existed before
      // the fetch.
      WalkContext trace2 = WalkContext.of(preUpdateLog.getTable(), new HashSet<>(initialLog.getLocalBranches()), targetMgr);
      updateNonCheckedOutBranches(initialLog, preUpdateLog, worktrees, trace2, repository.getBranchUpdater(), trace1);
      if (isPrune) {
        pruneObsoleteBranches(initialLog, preUpdateLog, trace2, targetMgr, repository.getBranchPruner(), trace1);
      }
      // The updater is created only when fetchSubmodules holds; otherwise null is passed to
      // SubmoduleUpdater.run.
      final SubmoduleUpdater submodulePull = fetchSubmodules ? SubmoduleUpdater.create(repository.getRootTree(), false, SubmoduleResolver.of(repository), submoduleUpdateMode, submoduleConfig) : null;
      // Runs after branch updates and pruning, so it sees the moved branches.
      fetcher.run(repository, executionScope, progress, cancel);
      SubmoduleUpdater.run(submodulePull, null, true, false, SubmoduleMode.always, trace1, trace, ProgressSplitter.split(progressMonitor, 1L, 2L), cancel);
    }

    // Each remote in localRemotes is updated: all configured remotes, including those skipped
    // during the fetch for lacking a fetch spec, or only the target's remote.
    for (final Remote remote : (List<Remote>) localRemotes) {
      RemoteUpdater.update(remote, myTraceContext.getName(), trace, repository, trace1, progressMonitor);
    }

    targetMgr.retrack();
    final ChangeLogEntry finalLog = RefreshContext.create(targetMgr);

    // The final snapshot is compared with initialLog, not preUpdateLog, so the summary covers both
    // the fetch and the pull steps.
    final ChangeBatch finalRefs = computeChanges(initialLog, finalLog, executionScope);
    final String outputString = buildSummary((Set) finalRefs.first, (Set) finalRefs.second, doPull);
    return new ExecuteResult(outputString, 3);
  }

  @NotNull
  private static SubmoduleUpdate updateSubmodules(final @NotNull Repository7 repository) throws RepositoryException {
    return SubmoduleUpdate.create(SubmoduleUpdateFactory.get(), repository, null, null);
  }

  @NotNull
  private static List fetchRemotes(final @NotNull TreeKey fetchScope, FetchSettings fetchSettings, final @NotNull Repository7 repository,
                                          CommandOutput stdErr, final @NotNull Action3 reporter) throws RepositoryException {
    final List remotes = Remotes.of(repository.getConfig().getConfig()).getAll();
    for (final Remote remote : (Iterable<Remote>) new ProgressIterable(remotes, reporter)) {
      if (remote.getFetchSpec() == null) {
        continue;
      }
      log.info("Fetch " + fetchScope + " (remote=" + remote + ")");
      fetchRemote(remote, fetchSettings, repository, stdErr, reporter);
    }
    return remotes;
  }

  /**
   * Sets the status text, then fetches the branches refspec from the settings, using
   * FetchScope.ALL when the settings ask for all and DEFAULT otherwise.
   */
  private static void fetchRemote(Remote toFetch, FetchSettings settings, final @NotNull Repository7 repository, CommandOutput trace, final @NotNull Action3 scope) throws RepositoryException {
    scope.setText(DisplayHelper.format("Fetching new commits from " + Remote.nameOf(toFetch)));
    final FetchReporter reporter = new FetchReporter(trace, null, true);
    final FetchScope scope0 = settings.isAll() ? FetchScope.ALL : FetchScope.DEFAULT;
    repository.getFetcher().fetch(toFetch, null, settings.refspec(FetchMode.BRANCHES), scope0, false, 0, reporter, scope);
  }

  /**
   * Moves local branches other than HEAD to their upstream's fetched commit. A branch is skipped
   * when it has no upstream, when its upstream or its own commit differs between the snapshots,
   * when its pre-fetch relation was not equal, ahead or behind, when the post-fetch commits are
   * equal, or when a worktree holds it.
   */
  private static void updateNonCheckedOutBranches(final @NotNull ChangeLogEntry initialRefs, final @NotNull ChangeLogEntry fetchedRefs, final @Nullable Worktrees wtSpec, final @NotNull WalkContext trace, final @NotNull BranchUpdater updater, final @NotNull CommandOutput stdErr) throws RepositoryException {
    for (final BranchRef2 localRef : fetchedRefs.getBranches()) {
      if (!localRef.isLocalBranch() || Objects.equals(localRef, fetchedRefs.getHead())) {
        continue;
      }
      final BranchRef2 trackingRef = localRef;
      final BranchRef2 remoteRef = fetchedRefs.getTrackedBranch(trackingRef);
      if (remoteRef == null) {
        continue;
      }

      final BranchRef2 remoteRefInitial = initialRefs.getTrackedBranch(trackingRef);
      // Compares the upstream by value across snapshots, so an upstream that was null before the
      // fetch also counts as changed.
      if (!Objects.equals(remoteRefInitial, remoteRef)) {
        log.warn("Tracked branch for '" + trackingRef.getName() + "' changed from '" + BranchRef2.describe(remoteRefInitial) + "' to '" + remoteRef.getName() + "', omitting update");
        continue;
      }

      final CommitId localCommit = fetchedRefs.resolve(trackingRef);
      final CommitId localCommitInitial = initialRefs.resolve(trackingRef);
      if (!Objects.equals(localCommitInitial, localCommit)) {
        log.warn("Local ref '" + trackingRef.getName() + "' unexpectedly changed during fetch, omitting update");
        continue;
      }

      final RelationKind initialFetchedRelation = RevisionWalk.compare(initialRefs.resolve(remoteRef), localCommitInitial, trace.walker());
      // Any relation other than equal, ahead or behind before the fetch counts as diverged.
      if (initialFetchedRelation != RelationKind.equal && initialFetchedRelation != RelationKind.ahead && initialFetchedRelation != RelationKind.behind) {
        log.warn("Tracked branch for '" + trackingRef.getName() + "' is diverged from '" + trackingRef.getName() + "', omitting update");
        continue;
      }

      final CommitId remoteCommit = fetchedRefs.resolve(remoteRef);
      final RelationKind fetchedPostFetchRelation = RevisionWalk.compare(remoteCommit, localCommit, trace.walker());
      if (fetchedPostFetchRelation == RelationKind.equal) {
        continue;
      }

      // The update applies when the pre-fetch relation was equal or the post-fetch relation is
      // ahead; e.g. pre-fetch ahead and post-fetch behind logs the divergence warning instead.
      if (initialFetchedRelation == RelationKind.equal || fetchedPostFetchRelation == RelationKind.ahead) {
        // Branches listed by the worktrees are not moved, even when the update would otherwise
        // apply.
        if (wtSpec != null && wtSpec.getBranches().contains(trackingRef)) {
          log.warn("Local branch '" + trackingRef.getName() + "' is attached to a worktree, omitting update");
          continue;
        }
        updater.update(trackingRef, remoteCommit, "Pull, updating non-checked out branch", stdErr);
      } else {
        log.warn("Tracked branch '" + remoteRef.getName() + "' for '" + trackingRef.getName() + "' is now diverged, omitting update");
      }
    }
  }

  /**
   * Removes non-HEAD local branches that had an upstream before the fetch but none after. A branch
   * is removed only if no commit of it is missing from the remote branches, or if every such
   * commit has an author other than the current user.
   */
  private static void pruneObsoleteBranches(final @NotNull ChangeLogEntry before, final @NotNull ChangeLogEntry after, final @NotNull WalkContext h, final @NotNull Repository6 repo, final @NotNull BranchPruner pruner, final @NotNull CommandOutput stdErr) throws RepositoryException {
    for (final BranchRef2 localRef : after.getBranches()) {
      if (!localRef.isLocalBranch() || Objects.equals(localRef, after.getHead())) {
        continue;
      }
      final BranchRef2 trackingRef = localRef;
      final BranchRef2 remoteRef = after.getTrackedBranch(trackingRef);
      final BranchRef2 remoteRefInitial = before.getTrackedBranch(trackingRef);
      // Only a lost upstream makes a candidate, so branches that still track something, or never
      // tracked anything, are skipped.
      if (remoteRef != null || remoteRefInitial == null) {
        continue;
      }
      boolean doRemove = false;
      if (isMergedIntoRemote(trackingRef, after.getTable(), h)) {
        log.info("Obsolete tracking branch '" + trackingRef.getName() + "' has been merged by at least one remote branch.");
        doRemove = true;
      } else if (hasOnlyDifferentAuthorCommits(trackingRef, after.getTable(), h, repo)) {
        log.info("Obsolete tracking branch '" + trackingRef.getName() + "' has commits from different authors only.");
        doRemove = true;
      }

      if (!doRemove) {
        continue;
      }

      pruner.remove(localRef, stdErr);
    }
  }

  private static boolean isMergedIntoRemote(final @NotNull BranchRef2 toCheck, final @NotNull BranchTable refs, final @NotNull WalkContext h) throws RepositoryException {
    final List uniqueCommits = listUnmergedCommits(toCheck, refs, h);
    return uniqueCommits.isEmpty();
  }

  private static boolean hasOnlyDifferentAuthorCommits(final @NotNull BranchRef2 toCheck, final @NotNull BranchTable refs, final @NotNull WalkContext h, final @NotNull Repository6 repo) throws RepositoryException {
    // Without both a configured name and email this returns false, so no branch is pruned on this
    // ground.
    final CommandArgs currentAuthor = repo.createCurrentAuthor();
    final String name = currentAuthor.getName();
    final String email = currentAuthor.getEmail();
    if (name == null || email == null) {
      return false;
    }

    final List uniqueCommits = listUnmergedCommits(toCheck, refs, h);
    for (final CommitId unique : (List<CommitId>) uniqueCommits) {
      final Commit2 commit = repo.readTree(unique);
      // A match on name or on email alone keeps the branch; an empty commit list returns true,
      // though isMergedIntoRemote already covers that case first.
      if (Objects.equals(name, commit.getAuthorName()) || Objects.equals(email, commit.getAuthorEmail())) {
        return false;
      }
    }
    return true;
  }

  // Commits reachable from the branch but from no local branch.
  private static List listUnmergedCommits(final BranchRef2 toCheck, final @NotNull BranchTable refs, final @NotNull WalkContext h) throws RepositoryException {
    // Starts at the branch's commit and hides the commit of every remote branch; local branches
    // are not hidden, so the result holds commits that no remote branch reaches, and an empty list
    // means all are reachable from remote branches.
    final RevisionWalk walker = h.walker();
    walker.start(refs.commitOf(toCheck));
    for (final BranchRef2 localRef : refs.getBranches()) {
      if (!localRef.isRemoteBranch()) {
        continue;
      }
      walker.hide(refs.commitOf(localRef));
    }
    final List result = new ArrayList();
    walker.collect(result, null, null, false);
    return result;
  }

  /**
   * Local branches in either snapshot whose commit changed, including created or deleted ones,
   * count as pulled. Remote branches that are new or moved in the final snapshot, or gone from it,
   * count as fetched. E.g. one new, one deleted and two moved remote branches give "Fetched 1
   * added, 1 removed and 2 modified branches". The ChangeBatch holds fetched first and pulled
   * second.
   */
  private static ChangeBatch computeChanges(final @NotNull ChangeLogEntry initialRefs, final @NotNull ChangeLogEntry finalRefs, final @NotNull ExecutionScope reporter) {
    final Set pulled = new HashSet();
    for (final BranchRef2 ref : (Set<BranchRef2>) Joiner.union(new Collection[]{finalRefs.getBranches(), initialRefs.getBranches()})) {
      if (!ref.isLocalBranch()) {
        continue;
      }
      final CommitId commit = finalRefs.getCommitOf(ref);
      final CommitId commitOld = initialRefs.getCommitOf(ref);
      if (Objects.equals(commit, commitOld)) {
        continue;
      }
      pulled.add(ref);
    }
    final Set fetched = new HashSet();
    int amountFetchedNew = 0;
    int amountFetchedUpdated = 0;
    int amountFetchedDeleted = 0;
    for (final BranchRef2 ref : finalRefs.getBranches()) {
      if (!ref.isRemoteBranch()) {
        continue;
      }
      final CommitId commit = finalRefs.resolve(ref);
      final CommitId commitOld = initialRefs.getCommitOf(ref);
      if (Objects.equals(commit, commitOld)) {
        continue;
      }
      if (commitOld == null) {
        amountFetchedNew++;
      } else {
        amountFetchedUpdated++;
      }
      fetched.add(ref);
    }
    for (final BranchRef2 ref : initialRefs.getBranches()) {
      if (!ref.isRemoteBranch()) {
        continue;
      }
      final CommitId commit = finalRefs.getCommitOf(ref);
      if (commit != null) {
        continue;
      }
      amountFetchedDeleted++;
      fetched.add(ref);
    }
    final String message = "Fetched " + amountFetchedNew + " added, " + amountFetchedDeleted + " removed and " + amountFetchedUpdated + " modified branches, pulled " + pulled.size() + " branches";
    reporter.setText(message);
    return new ChangeBatch(fetched, pulled);
  }

  private static @NotNull String buildSummary(final Set fetched, final Set pulled, final boolean doPull) {
    final StringBuilder builder = new StringBuilder();
    final Set tips;
    // For a pull the message names the pulled branches, unless nothing was pulled but something
    // was fetched, in which case it names the fetched ones.
    if (doPull) {
      if (pulled.isEmpty() && fetched.size() > 0) {
        tips = fetched;
        builder.append("Fetched");
      } else {
        tips = pulled;
        builder.append("Pulled");
      }
    } else {
      tips = fetched;
      builder.append("Fetched");
    }

    builder.append(" ");

    // E.g. doPull with both sets empty keeps the pulled set as tips and yields "Pulled nothing
    // new".
    if (doPull ? pulled.isEmpty() && fetched.isEmpty() : fetched.isEmpty()) {
      builder.append("nothing new");
    } else {
      final BranchRef2 coolBranch = (BranchRef2) Joiner.first((Iterable) tips);
      // The count form is used only when Joiner.first gives null for the chosen set; otherwise the
      // first branch's short name is shown.
      if (coolBranch != null) {
        builder.append("branch ");
        builder.append(coolBranch.getShortName());
      } else {
        builder.append(tips.size());
        builder.append(" branches");
      }
    }

    return builder.toString();
  }

  @Override
  public boolean isCancellable(boolean willWaitForResult) {
    return false;
  }
}
