/*
 * Runs in the background as the push step requested through PullRequestPushTask. It calls
 * CreatePullRequestAction.pushBranchAndPull with the branch, push config, pull action and error
 * reporter held by that task, together with the repository, scope, progress and cancel token
 * passed to execute. It then returns null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PullRequestPullTask extends EnvironmentTask {
  final PullRequestPushTask handler;

  PullRequestPullTask(PullRequestPushTask handler, ObjectReader repo) {
    super(repo);
    this.handler = handler;
  }

  @Override
  protected @Nullable EdtTask execute(@NotNull TreeKey myTraceContext, @NotNull Repository7 repository, @NotNull ExecutionScope executionScope, @NotNull ProgressMonitor trace, @NotNull Action3 progressMonitor, @NotNull CancelToken cancel) throws RepositoryException {
    CreatePullRequestAction.pushBranchAndPull(handler.branch, handler.pushConfig, handler.pullAction, repository, executionScope, progressMonitor, cancel, handler.progress);
    return null;
  }
}
