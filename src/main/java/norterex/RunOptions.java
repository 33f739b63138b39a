package norterex;

import org.jetbrains.annotations.NotNull;

/** A turn to launch: prompt, model settings, mode, whether the user follows it, and where it is launched from. */
final class RunOptions {
    private final @NotNull String name;
    private final @NotNull EditRequest mode;
    private final @NotNull RunMode launchMode;
    private final boolean interactive;
    private final @NotNull AgentSessionHost request;

    RunOptions(@NotNull String name, @NotNull EditRequest mode, @NotNull RunMode launchMode, boolean interactive,
               @NotNull AgentSessionHost request) {
        this.name = name;
        this.mode = mode;
        this.launchMode = launchMode;
        this.interactive = interactive;
        this.request = request;
    }

    /** The prompt. */
    @NotNull String getName() {
        return name;
    }

    /** The model settings. */
    @NotNull EditRequest getMode() {
        return mode;
    }

    @NotNull RunMode getLaunchMode() {
        return launchMode;
    }

    boolean isInteractive() {
        return interactive;
    }

    @NotNull AgentSessionHost getRequest() {
        return request;
    }
}
