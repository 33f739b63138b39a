/*
 * Hands each UpdateJob to the executor and runs it with the shared cancel token. Any UI task the
 * job returns goes to the owner to run on the UI thread.
 */
package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/** Runs jobs on an executor and finishes them on the UI thread for their owner. */
public final class BackgroundTarget implements Target {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.backgroundTarget");

    @NotNull
    private final Executor executor;
    @NotNull
    private final CancelToken cancel;
    @NotNull
    private final ProgressSink progress;
    @NotNull
    private final DisposableTarget owner;

    public BackgroundTarget(@NotNull Executor executor, @NotNull CancelToken cancel, @NotNull ProgressSink progress,
                            @NotNull DisposableTarget owner) {
        this.executor = executor;
        this.cancel = cancel;
        this.progress = progress;
        this.owner = owner;
    }

    @Override
    public void accept(@NotNull UpdateJob job) {
        executor.execute(() -> {
            final EdtTask task;
            try {
                // The progress sink reaches the job only if it is also an Action3; otherwise the
                // job reports to Action3.NONE.
                task = job.run(progress instanceof Action3 shown ? shown : Action3.NONE, cancel);
            } catch (CancellationException2 e) {
                // A cancelled job ends quietly with no UI task.
                LOG.debug("cancelled");
                return;
            }
            // This check runs on the executor's thread: the owner may have been disposed while the
            // job ran, and a null task means there is nothing to do.
            if (task != null && !owner.isDisposed()) {
                owner.executeInEdt(task);
            }
        });
    }
}
