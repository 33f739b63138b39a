package norterex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the commands of one repository tab (its actions', its AI workers'): one after another off the UI thread, their
 * progress told to the tab's output, their results run on the UI thread and their failures shown over the window. The
 * tab can be closed only while it runs none.
 */
public final class TreeHolder implements EditorListener {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.std.commands");

    @NotNull
    private final AppContext app;
    @NotNull
    private final DisposableTarget target;
    @NotNull
    private final OutputListener output;
    @NotNull
    private final RefreshQueue queue;
    // the commands given and not finished yet
    private int pending;
    // told of each command's end (RepositoryInitializer.attachListener)
    private final List<TaskListener> listeners = new CopyOnWriteArrayList<>();

    public TreeHolder(@NotNull AppContext app, @NotNull DisposableTarget target, @NotNull OutputListener output) {
        this.app = app;
        this.target = target;
        this.output = output;
        this.queue = new RefreshQueue(app.getExecutor());
    }

    @Override
    public void execute(@NotNull ViewFactory command) {
        if (isDisposed()) {
            LOG.warn("The tab is closed; dropping command " + command);
            return;
        }
        synchronized (this) {
            pending++;
        }
        queue.submit(new QueuedTask() {
            @Override
            public String getName() {
                return String.valueOf(command);
            }

            @Override
            public void run(@NotNull CancelToken token) {
                String failure = null;
                try {
                    final EdtTask result = command.run(RepoService.createClientFactory(app), createProgress(), token, target.createShellTarget());
                    if (result != null) {
                        target.executeInEdt(result);
                    }
                } catch (RepositoryException e) {
                    failure = e.getUserDetails() != null && !e.getUserDetails().isEmpty() ? e.getUserDetails() : String.valueOf(e.getMessage());
                    LOG.warn("Command failed: " + e.getMessage());
                    target.executeInEdt(owner -> ErrorDialogs.showError("sgCommandFailed", "Command Failed", String.valueOf(e.getMessage()),
                                                                        e.getUserDetails(), false, owner));
                } catch (RuntimeException e) {
                    failure = String.valueOf(e.getMessage());
                    ErrorReporter.report(e);
                } finally {
                    synchronized (TreeHolder.this) {
                        pending--;
                    }
                }
                for (TaskListener listener : listeners) {
                    final String ended = failure;
                    target.executeInEdt(owner -> listener.taskFinished(ended));
                }
            }
        });
    }

    @Override
    public boolean isDisposed() {
        return target.isDisposed();
    }

    /** The listener hears of the end of each command given from now on, on the UI thread: null, or why it failed. */
    void register(@NotNull TaskListener listener) {
        listeners.add(listener);
    }

    /** Whether no command of the tab runs or waits. */
    public synchronized boolean isIdle() {
        return pending == 0;
    }

    // what a command tells of its progress goes to the tab's output popup
    @NotNull
    private Action3 createProgress() {
        return new Action3() {
            private int percent = -1;

            @Override
            public void setText(@Nullable String text) {
                if (text != null) {
                    output.onOutput(text, percent);
                }
            }

            @Override
            public void setProgress(long current, long max) {
                percent = max > 0 ? (int) Math.min(100, current * 100 / max) : -1;
            }
        };
    }
}
