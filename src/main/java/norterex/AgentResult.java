/*
 * Bundles what preparing one agent turn yields: its name and edit settings, whether it is
 * interactive, its session host, prepared launch, tool provider and run. All fields are set once
 * by the package-private constructor.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** A prepared turn: what it was launched with, its process and its run. */
public final class AgentResult {
    private final @NotNull String name;
    private final @NotNull EditRequest mode;
    private final boolean interactive;
    private final @NotNull AgentSessionHost plan;
    private final @NotNull PreparedLaunch session;
    private final @NotNull ToolProvider tools;
    private final @NotNull AgentRun run;

    AgentResult(@NotNull String name, @NotNull EditRequest mode, boolean interactive, @NotNull AgentSessionHost plan,
                @NotNull PreparedLaunch session, @NotNull ToolProvider tools, @NotNull AgentRun run) {
        this.name = name;
        this.mode = mode;
        this.interactive = interactive;
        this.plan = plan;
        this.session = session;
        this.tools = tools;
        this.run = run;
    }

    public boolean isInteractive() {
        return interactive;
    }

    @NotNull AgentSessionHost getPlan() {
        return plan;
    }

    @NotNull PreparedLaunch getSession() {
        return session;
    }

    @NotNull ToolProvider getTools() {
        return tools;
    }

    public @NotNull AgentRun getRun() {
        return run;
    }

    /**
     * Reads the run's current record on each call, so after the store replaces the run's record
     * this returns the newer one, not the record the run had when this result was built.
     */
    public @NotNull AgentRunRecord getRecord() {
        return run.getRecord();
    }
}
