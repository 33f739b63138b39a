/*
 * Offers the close command for a branch selection holding exactly one pull request. Running it
 * captures the reload from the refresh supplier, asks for confirmation, and on confirmation hands
 * the provider call to the executor; success runs the captured reload, while a RepositoryException
 * is shown in an error dialog.
 */
package norterex;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import com.miratra.norterex.ActionIds;

/**
 * Close (reviewPullRequestClose) on the branch list's menu: after asking, abandons the selected pull request on its
 * hosting provider (Azure DevOps, the program's one), then the tab reloads and the list drops it.
 */
final class ClosePullRequestAction extends BranchSelectionAction {
    @NotNull
    private final Executor executor;
    @NotNull
    private final Supplier<Runnable> refresh;

    ClosePullRequestAction(@NotNull ActionHost host, @NotNull StateProvider stateProvider, @NotNull Executor executor,
                           @NotNull Supplier<Runnable> refresh) {
        super(host, stateProvider);
        this.executor = executor;
        this.refresh = refresh;
        setText("Close");
        bindTo(ActionIds.reviewPullRequestClose);
    }

    @Override
    protected boolean isApplicable(@NotNull BranchSelection selection, @NotNull ConversationRef repository, @NotNull RepoEvent event) {
        // A selection with no pull request or with several leaves the action unavailable.
        return selection.getPullRequests().size() == 1;
    }

    @Override
    protected void execute(@NotNull BranchSelection selection, @NotNull RepoEvent event, @NotNull ActionContext ctx) {
        // Index 0 exists because isApplicable admits only selections with exactly one pull
        // request.
        final PullRequest pullRequest = selection.getPullRequests().get(0);
        final ConversationRef repository = event.getRepository();
        // The reload is taken from the supplier now, before the dialog opens. The executor task
        // later runs this captured instance.
        final Runnable reload = refresh.get();
        final String title = "Close " + new AzureDevOpsLabels().getTitle();
        new ConfirmDialog("stdClosePullRequest", title, title + " " + pullRequest + "?", "It is abandoned on the hosting provider.",
                          "Close", false, getDialogParent()).show(option -> {
            if (option == ConfirmDialog.CONFIRMED) {
                // The close call runs as an executor task, so the dialog callback returns without
                // waiting for it.
                executor.execute(() -> {
                    try {
                        AzurePullRequests.close(repository, pullRequest);
                        // Both the reload and the error dialog are posted through
                        // Cleanup.asyncExec rather than run inside the executor task.
                        Cleanup.asyncExec(reload);
                    }
                    catch (RepositoryException e) {
                        Cleanup.asyncExec(() -> ErrorDialogs.showError(e, false, getDialogParent()));
                    }
                });
            }
        });
    }
}
