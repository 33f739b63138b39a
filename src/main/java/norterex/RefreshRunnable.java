package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** A background step of the commit annotator in its queue; a failure is shown over the tab. */
final class RefreshRunnable implements QueuedTask {
    @NotNull
    private final CommitAnnotator annotator;
    @NotNull
    private final Work work;

    RefreshRunnable(@NotNull CommitAnnotator annotator, @NotNull Work work) {
        this.annotator = annotator;
        this.work = work;
    }

    @Override
    public String getName() {
        return "Annotating commits";
    }

    @Override
    public void run(@NotNull CancelToken token) {
        try {
            work.run();
        } catch (IOException | RuntimeException e) {
            CommitAnnotator.LOG.warn("Annotate: failed", e);
            annotator.context.reportFailure(DisplayHelper.format("Annotating commits failed: " + e.getMessage()), annotator);
        }
    }
}
