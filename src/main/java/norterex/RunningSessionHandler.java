package norterex;

import org.jetbrains.annotations.NotNull;

/** Opens a running Agent process: the listener gets the run now and after each of its events. */
final class RunningSessionHandler implements AgentRunHandler {
    private final @NotNull AgentRun run;

    RunningSessionHandler(@NotNull AgentRun run) {
        this.run = run;
    }

    @Override
    public void attach(@NotNull AgentSessionListener listener) {
        run.addListener(event -> listener.onRunUpdated(run));
        listener.onRunUpdated(run);
    }
}
