package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where the background AI work of one repository tab (commit annotation, stash rewording, Ask AI) runs: it opens the
 * tab's repository, runs the work off the UI thread and its results on it, keeps each worker's busy message and shows
 * the workers' failures over the tab's window. The tab's RepoControls makes it and disposes it with the tab.
 */
public final class ExecutionContext implements RepoRefresher {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.executionContext");

    @NotNull
    private final RepoService repoService;
    @NotNull
    private final AppContext app;
    @NotNull
    private final BooleanSupplier disposed;
    @NotNull
    private final ErrorReporter errorReporter;
    private final List<CommitActionProvider> providers = new ArrayList<>();
    // the busy message of each worker that runs now, in the order they started
    private final Map<Object, String> busy = new LinkedHashMap<>();

    public ExecutionContext(@NotNull RepoService repoService, @NotNull AppContext app, @NotNull BooleanSupplier disposed,
                            @NotNull ErrorReporter errorReporter) {
        this.repoService = repoService;
        this.app = app;
        this.disposed = disposed;
        this.errorReporter = errorReporter;
    }

    /** The context with the tab's refresh, which the workers run after they changed the repository. */
    public ExecutionContext(@NotNull RepoService repoService, @NotNull AppContext app, @NotNull Consumer<ConversationRef> refresh,
                            @NotNull BooleanSupplier disposed, @NotNull ErrorReporter errorReporter) {
        this(repoService, app, disposed, errorReporter);
        this.refresh = refresh;
    }

    /** Adds a worker that offers actions on the tab's selected commits or stashes. */
    public void register(@NotNull CommitActionProvider provider) {
        Cleanup.assertEdt();
        providers.add(provider);
    }

    /** Runs the background work: one worker's steps in turn through a queue on it. */
    @NotNull
    public Executor getDispatcher() {
        return app.getExecutor();
    }

    /** Runs on the UI thread; work given after the tab was closed is dropped. */
    @NotNull
    public Executor getEdtExecutor() {
        return runnable -> Cleanup.asyncExec(() -> {
            if (!disposed.getAsBoolean()) {
                runnable.run();
            }
        });
    }

    /** Opens the tab's repository for the commands of a worker; the worker closes it. */
    @NotNull
    public Repository7 openRepository(@NotNull ConversationRef repository) throws RepositoryException {
        if (disposed.getAsBoolean()) {
            throw new RepositoryException("The repository tab has been closed.");
        }
        return repoService.openRepository(repository);
    }

    /**
     * Whether the work runs for a user in a window (a repository tab's always does; the standalone annotation runner
     * has no context): the workers check their interactive/background blocking options by it.
     */
    public boolean isInteractive() {
        return true;
    }

    /** Whether a worker runs now: the workers start no second run meanwhile. */
    public synchronized boolean isBusy() {
        return !busy.isEmpty();
    }

    /**
     * Records the progress of a worker: {@code busy} true when it starts, false when it ends, null while it goes on
     * with a new message.
     */
    public synchronized void updateProgress(@Nullable Boolean busy, @Nullable String message, @NotNull Object owner) {
        if (Boolean.FALSE.equals(busy)) {
            this.busy.remove(owner);
            return;
        }
        if (busy == null && !this.busy.containsKey(owner)) {
            return;
        }
        this.busy.put(owner, message != null ? message : "");
        LOG.debug(owner.getClass().getSimpleName() + ": " + message);
    }

    /** Shows a worker's failure over the tab's window unless the tab was closed. */
    public void reportFailure(@NotNull String message, @NotNull Object owner) {
        LOG.warn(owner.getClass().getSimpleName() + " failed: " + message);
        getEdtExecutor().execute(() -> ErrorDialogs.showError("sgAiTaskFailed", "AI", message, null, false, errorReporter));
    }

    /** The git executable and this tab's repository, for the AI workers' commands. */
    @NotNull
    public GitContext getGitContext(@NotNull ConversationRef repository) {
        return new GitContext(app, repoService.getGitExecutable(), repository, errorReporter);
    }

    // the tab's workflows, which the Ask AI notes written in the background are pending in
    @NotNull
    private WorkflowManager workflowManager = WorkflowManager.DEFAULT;

    public void setWorkflowManager(@NotNull WorkflowManager workflowManager) {
        this.workflowManager = workflowManager;
    }

    /** The tab's workflows (the pending Ask AI notes). */
    @NotNull
    @Override
    public WorkflowManager getWorkflowManager() {
        return workflowManager;
    }

    /** The workflows of the notes, which an annotation note that needs follow-up is started in. */
    @NotNull
    public WorkflowExecutor getWorkflowExecutor() {
        return app.getNotesStore();
    }

    @NotNull
    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    /** The AI settings: whether AI is enabled, and the consents given per repository. */
    @NotNull
    public AiSettings getAiSettings() {
        return app.getAiSettings();
    }

    /** Hands the tab's state to the workers after its selection changed; each starts the work it finds. */
    public void setRevealTarget(@Nullable RevealTarget target) {
        Cleanup.assertEdt();
        for (CommitActionProvider provider : List.copyOf(providers)) {
            provider.initiate(target);
        }
    }

    // the tab's history pane (RepoControls.createHistoryAccess)
    @Nullable
    private HistoryAccess historyAccess;

    public void setHistoryAccess(@NotNull HistoryAccess historyAccess) {
        this.historyAccess = historyAccess;
    }

    // the tab's refresh, run after a worker changed the repository (rewrote stash messages)
    @Nullable
    private Consumer<ConversationRef> refresh;

    public void setRefresh(@NotNull Consumer<ConversationRef> refresh) {
        this.refresh = refresh;
    }

    /** Runs on the UI thread: refreshes the tab after a worker changed its repository. */
    public void refresh(@NotNull ConversationRef repository) {
        Cleanup.assertEdt();
        if (refresh != null && !disposed.getAsBoolean()) {
            refresh.accept(repository);
        }
    }

    public void dispose() {
        Cleanup.assertEdt();
        providers.clear();
        synchronized (this) {
            busy.clear();
        }
    }
}
