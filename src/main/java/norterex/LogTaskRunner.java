package norterex;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a log view's background tasks on the executor. A task started with cancelPrevious cancels the ones running; cancel
 * stops all. Each run's gate opens when its task ends; a failure is shown on the view's shell unless the view is disposed.
 */
final class LogTaskRunner {
    @NotNull
    private final Executor executor;
    @NotNull
    private final DisposableTarget disposable;
    @NotNull
    private AtomicBoolean generation = new AtomicBoolean();

    LogTaskRunner(@NotNull Executor executor, @NotNull DisposableTarget disposable) {
        this.executor = executor;
        this.disposable = disposable;
    }

    @NotNull
    synchronized RefreshGate run(@NotNull ProgressTask task, boolean cancelPrevious, @NotNull Action3 action, @NotNull CancelToken cancelToken) {
        if (cancelPrevious) {
            cancel();
        }
        final AtomicBoolean cancelled = generation;
        final CancelToken token = () -> cancelled.get() || cancelToken.isCancelled();
        final RefreshGate gate = new RefreshGate(false);
        executor.execute(() -> {
            try {
                if (!token.isCancelled()) {
                    task.run(action, token);
                }
            } catch (RepositoryException | RuntimeException e) {
                if (!disposable.isDisposed() && !token.isCancelled()) {
                    ErrorDialogs.showError(e, false, disposable.createShellTarget());
                }
            } finally {
                gate.open();
            }
        });
        return gate;
    }

    /** Cancels every task started so far. */
    synchronized void cancel() {
        generation.set(true);
        generation = new AtomicBoolean();
    }
}
