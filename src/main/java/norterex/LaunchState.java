package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What became of a prepared turn: dropped, started in the background, or started for the user to follow. */
public final class LaunchState {
    private static final LaunchState DETACHED = new LaunchState(null, false);
    private static final LaunchState FINISHED = new LaunchState(null, true);

    private final @Nullable AgentRun run;
    private final boolean started;

    private LaunchState(@Nullable AgentRun run, boolean started) {
        this.run = run;
        this.started = started;
    }

    static @NotNull LaunchState detached() {
        return DETACHED;
    }

    static @NotNull LaunchState finished() {
        return FINISHED;
    }

    static @NotNull LaunchState running(@NotNull AgentRun run) {
        return new LaunchState(run, true);
    }

    /** The run that is going on in the background, if there is one. */
    public @Nullable AgentRun getRun() {
        return run;
    }

    public boolean isStarted() {
        return started;
    }
}
