/*
 * Provides the action that creates a pull request for the current branch, with its title,
 * visibility and enablement. The action is visible when the provider selection yields a pull
 * request, and enabled only when a branch can also be found. On execution a background job
 * re-reads the refs, detects the push configuration and builds a pull action that hands the branch
 * to the provider's pusher. When no push is needed that action runs at once. Otherwise the job
 * returns a confirmation dialog carrying a PullRequestPushTask, which leads back to
 * pushBranchAndPull to push first and then run the same pull action.
 */
package norterex;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CreatePullRequestAction extends PullRequestActionBase {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.pullRequest");
  /**
   * Supplies, per conversation, the labels used in the title and dialog texts and the pusher that
   * the pull action calls.
   */
  private final PullRequestProvider provider;
  /**
   * Chooses how findRemoteBranch finds the branch: from the repository's current branch snapshot
   * when true, or from the selected current-branch item when false.
   */
  private final boolean useTracking;

  /**
   * Pushes the branch to the remote named in the push config, then runs the pull action; a
   * RepositoryException thrown by the push propagates before the pull action is reached.
   */
  public static void pushBranchAndPull(@NotNull BranchRef2 branch, @NotNull PushConfig pushConfig,
                                       @NotNull PullAction pullAction, @NotNull Repository7 repo, @NotNull ExecutionScope progress,
                                       @NotNull Action3 reporter, @NotNull CancelToken cancel, @NotNull ErrorReporter errorReporter) throws RepositoryException {
    final Remote remote = pushConfig.remote;

    final RefUpdateBuilder builder = new RefUpdateBuilder();
    final BranchRef2 target = pushConfig.target;
    // With an explicit push target the branch is added with a refspec of the target's name,
    // otherwise on its own; build receives whether a target was set.
    if (target != null) {
      builder.add(branch, RefSpecs.of(pushConfig.target.getName()));
    } else {
      builder.add(branch);
    }

    final RefUpdatePlan plan = builder.build(target != null);
    final PushExecution execution = new PushExecution(remote, plan, false, errorReporter);
    execution.setMode(PushMode.off);
    execution.run(repo, progress, reporter, cancel);

    pullAction.run();
  }

  public CreatePullRequestAction(StateProvider state, PullRequestProvider provider, boolean useTracking) {
    super(state);
    this.provider = provider;
    this.useTracking = useTracking;
  }

  @Override
  protected void setTitle(final @Nullable ActionContext context, @Nullable ActionEvent event) {
    super.setTitle(context, event);
    final AzureDevOpsLabels labels;
    // Without a context the labels are fetched for a null conversation, so the title still uses
    // the provider's wording.
    if (context != null) {
      labels = provider.getLabels(context.getConversation());
    } else {
      labels = provider.getLabels(null);
    }
    setText("Create " + labels.getTitle());
  }

  @Override
  protected boolean isEnabled(final @NotNull ActionContext context, final @NotNull ActionEvent event) {
    // Enablement needs both a pull request from the selection and a branch from findRemoteBranch,
    // while isVisible checks only the first, so the action can be visible yet disabled.
    final PullRequestRef existing = findPullRequest(context);
    if (existing == null) {
      return false;
    }

    final BranchRef2 remote = findRemoteBranch(context);
    return remote != null;
  }

  @Override
  protected boolean isVisible(final @NotNull ActionContext context, final @Nullable ActionEvent event) {
    return findPullRequest(context) != null;
  }

  @Override
  protected void execute(@NotNull ActionContext context, final @NotNull ActionEvent event) {
    final ConversationRef conversation = context.getConversation();
    // The branch is resolved on the calling side before submitting, so the job works with the
    // branch seen when the action fired.
    final BranchRef2 branch = Check.require(findRemoteBranch(context));

    event.getRunner().submit((env, reporter, cancel, progress) -> {
      try (Repository7 repo = env.createClientEnvironment(conversation)) {
        // Refs are read fresh inside the job; if the branch no longer has a commit, the job only
        // logs a warning and returns null.
        final ChangeLogEntry refs = RefreshContext.create(repo.getConfig().getRepository());
        final CommitId branchCommit = refs.getCommitOf(branch);
        if (branchCommit == null) {
          LOG.warn("Branch not found anymore.");
          return null;
        }

        // No explicit push options are passed; a null result ends the job with a warning instead
        // of pushing.
        final PushConfig pushConfig = PushConfigDetector.detect(branch, branchCommit, conversation, context.getTrackingOptions(), (PushOptions) null, progress);
        if (pushConfig == null) {
          LOG.warn("Push configuration could not be detected.");
          return null;
        }

        final BranchRef2 tracked = refs.getTrackedBranch(branch);
        // The pusher receives the remote info of the branch's tracked branch, or null when the
        // branch tracks nothing.
        final RemoteInfo remoteInfo = tracked != null ? tracked.getRemoteInfo() : null;

        final BranchPusher pusher = provider.getPusher(conversation);
        // The same pull action is either run directly below or carried through
        // PullRequestPushTask, so it runs after the push.
        final PullAction pullAction = () -> pusher.push(branch, null, remoteInfo);
        // When the push config reports that needsPullRequest is false, no dialog is shown and the
        // pull action runs immediately.
        if (!pushConfig.needsPullRequest) {
          pullAction.run();
          return null;
        }

        final AzureDevOpsLabels labels = provider.getLabels(conversation);
        // The job returns a factory instead of showing the dialog itself; the PullRequestPushTask
        // given to show holds everything pushBranchAndPull needs, including this job's repository
        // and progress.
        return dialogHost -> new ConfirmDialog("stdCreatePullRequestPush",
                "Create a " + labels.getTitle(),
                "Branch needs to be pushed first.",
                "The local branch has to be pushed to the remote repository before a " + labels.getNoun() + " can be created.",
                "Push",
                false,
                dialogHost).show(new PullRequestPushTask(this, event, conversation, branch, pushConfig, pullAction, repo, progress, labels));
      }
    });
  }

  private @Nullable PullRequestRef findPullRequest(@NotNull ActionContext context) {
    final ProviderSelection selection = context.getProviderSelection();
    // An empty selection gives null; otherwise Maybes.map turns the selected candidate into its
    // pull request via getPullRequest.
    return selection.hasValue() ? Maybes.map(selection.getValue(), (Function<PullRequestCandidate, PullRequestRef>) PullRequestCandidate::getPullRequest) : null;
  }

  private @Nullable BranchRef2 findRemoteBranch(@NotNull ActionContext context) {
    if (useTracking) {
      // In tracking mode the current branch counts only when its snapshot also has a base ref,
      // e.g. a snapshot with a branch but no base ref yields null.
      final BranchSnapshot snapshot = context.getRepositoryInfo().getCurrentBranch();
      final BranchRef2 branch = snapshot != null ? snapshot.getBranch() : null;
      return branch != null && snapshot.getBaseRef() != null ? branch : null;
    }

    // Outside tracking mode only a selected CurrentBranchItem yields a branch, namely its tracking
    // ref; any other selection gives null.
    if (context.getSelection().getItem() instanceof CurrentBranchItem item) {
      return item.getTrackingRef();
    }

    return null;
  }
}
