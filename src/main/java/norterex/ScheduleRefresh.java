/*
 * Wraps a Work step as a queued task named for stash rewording; an IOException the step throws is
 * logged and passed, with the owner, to the owner's context for reporting.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Runs a worker's background step in its queue; a failure is shown over the tab's window. */
final class ScheduleRefresh implements QueuedTask {
    @NotNull
    private final StashRewordingService owner;
    @NotNull
    private final Work work;

    ScheduleRefresh(@NotNull StashRewordingService owner, @NotNull Work work) {
        this.owner = owner;
        this.work = work;
    }

    @Override
    public String getName() {
        return "Rewording stashes";
    }

    @Override
    public void run(@NotNull CancelToken token) {
        try {
            work.run();
        } catch (IOException e) {
            StashRewordingService.log.warn("Compose: failed", e);
            // getMessage may be null, so toString stands in, which names the exception's class at
            // least.
            owner.context.reportFailure(e.getMessage() != null ? e.getMessage() : e.toString(), owner);
        }
    }
}
