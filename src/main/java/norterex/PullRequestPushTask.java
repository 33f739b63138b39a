/*
 * Holds the state gathered by CreatePullRequestAction's job for a pending push. When run, it
 * submits a PullRequestPullTask through the event's runner, labeled with the provider's title.
 * That pull task later reads branch, pushConfig, pullAction and progress from this object.
 */
package norterex;

class PullRequestPushTask extends Task {
  final ActionEvent context;
  final ConversationRef repo;
  final BranchRef2 branch;
  final PushConfig pushConfig;
  final PullAction pullAction;
  final Repository7 environment;
  final ErrorReporter progress;
  final AzureDevOpsLabels provider;

  PullRequestPushTask(final CreatePullRequestAction createPullRequestAction,
                      final ActionEvent context,
                      final ConversationRef repo,
                      final BranchRef2 branch,
                      final PushConfig pushConfig,
                      final PullAction pullAction,
                      final Repository7 environment,
                      final ErrorReporter progress,
                      final AzureDevOpsLabels provider) {
    this.context = context;
    this.repo = repo;
    this.branch = branch;
    this.pushConfig = pushConfig;
    this.pullAction = pullAction;
    this.environment = environment;
    this.progress = progress;
    this.provider = provider;
  }

  @Override
  protected void run() {
    // The conversation reference serves as the pull task's reader, and this object is passed along
    // so that task can read the stored push state.
    context.getRunner().submit(new PullRequestPullTask(this, repo), new TaskLabel("Close " + provider.getTitle()));
  }
}
