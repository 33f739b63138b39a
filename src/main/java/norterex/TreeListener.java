package norterex;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Scans the working tree of a repository tab ({@code git status}) in the tab's task queue whenever the tab's model
 * changes, and hands the files to the tab's WorkingTreeModel (the status bar, the files pane) on the UI thread.
 */
final class TreeListener {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.std.workingTree");

    @NotNull
    private final WorkingTreeModel model;
    @NotNull
    private final TaskQueue queue;
    @NotNull
    private final RepoService repoService;
    @NotNull
    private final WorkingTreeSettings settings;
    @NotNull
    private final DisposableTarget target;
    // a scan waits in the queue: a later change needs no second one, the waiting scan will see it
    private final AtomicBoolean waiting = new AtomicBoolean();

    TreeListener(@NotNull WorkingTreeModel model, @NotNull TaskQueue queue, @NotNull RepoService repoService,
                 @NotNull WorkingTreeSettings settings, @NotNull DisposableTarget target) {
        this.model = model;
        this.queue = queue;
        this.repoService = repoService;
        this.settings = settings;
        this.target = target;
    }

    /** Scans the working tree of the repository, if the tab has one opened. */
    void scan(@Nullable ConversationRef repository) {
        Cleanup.assertEdt();
        if (repository == null || !waiting.compareAndSet(false, true)) {
            return;
        }
        model.setScanning(true);
        final boolean ignored = settings.isShown(WorkingTreeSettings.Shown.IGNORED);
        final boolean unreported = settings.isShown(WorkingTreeSettings.Shown.UNCHANGED) || settings.isShown(WorkingTreeSettings.Shown.ASSUME_UNCHANGED)
                                   || settings.isShown(WorkingTreeSettings.Shown.SKIP_WORKTREE);
        queue.submit(new QueuedTask() {
            @Override
            public String getName() {
                return "Scan working tree of " + repository.getPath();
            }

            @Override
            public void run(@NotNull CancelToken token) {
                waiting.set(false);
                if (token.isCancelled()) {
                    return;
                }
                try (Repository7 client = repoService.openRepository(repository)) {
                    final List<WorkingTreeFile> files = client.getWorkTreeStatus().readFiles(ignored);
                    if (unreported) {
                        files.addAll(client.getWorkTreeStatus().readUnreportedFiles(files));
                    }
                    target.executeInEdt(owner -> model.setFiles(files));
                } catch (RepositoryException e) {
                    LOG.warn("Scanning " + repository.getPath() + " failed: " + e.getMessage());
                    final String details = e.getUserDetails();
                    target.executeInEdt(owner -> model.setError(details != null && !details.isEmpty() ? details : String.valueOf(e.getMessage())));
                }
            }
        });
    }
}
