/*
 * Pairs a CI job's name with its build result; both are set once in the constructor and only read
 * afterwards.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** A job of a CI run, with its result. */
public final class WorkflowJob {
    private final @NotNull String name;
    private final @NotNull BuildResult result;

    public WorkflowJob(@NotNull String name, @NotNull BuildResult result) {
        this.name = name;
        this.result = result;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull BuildResult getResult() {
        return result;
    }
}
