package norterex;

import java.util.Map;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the branch actions' merges through the program's merge (MergeHandler) for the repository a view shows: git
 * runs off the UI thread; a failure shows git's message.
 */
final class BranchActionRunner {
    @NotNull
    private final MergeHandler store;
    @NotNull
    private final RepositoryView repository;
    @NotNull
    private final AppContext app;

    BranchActionRunner(@NotNull MergeHandler store, @NotNull RepositoryView repository, @NotNull AppContext app) {
        this.store = store;
        this.repository = repository;
        this.app = app;
    }

    /** Merges the branch the item's current branch tracks into it. */
    void mergeTracked(@NotNull BranchDetailsItem item) {
        final ObjectReader root = item.getRepository().getRoot();
        final ErrorReporter reporter = Cleanup.getErrorReporter();
        final ObjectReader shown = repository.getRoot();
        if (root == null || shown == null || !shown.getPath().equals(root.getPath())) {
            return;
        }
        app.getExecutor().execute(() -> {
            try {
                final EdtTask task = store.merge(new TreeNode2(root, RelativePath.ROOT), reporter);
                if (task != null) {
                    Cleanup.asyncExec(() -> task.runInEdt(reporter));
                }
            } catch (RepositoryException e) {
                final String details = e.getUserDetails();
                Cleanup.asyncExec(() -> ErrorDialogs.showError("stdMergeFailed", "Merge", "The merge of the tracked branch failed.",
                                                               details != null && !details.isEmpty() ? details : e.getMessage(), false, reporter));
            }
        });
    }

    /** Merges the request's refs while the view still shows the request's repository. */
    static void run(@NotNull MergeRequest request, @NotNull MergeHandler store, @NotNull RepositoryView graph) {
        final ObjectReader shown = graph.getRoot();
        if (shown != null && shown.getPath().equals(request.root())) {
            // nothing more once merged: the tab reads the repository again through its file monitor
            store.merge(request, Map.of(), Cleanup.getErrorReporter(), () -> {
            });
        }
    }
}
