/*
 * User-facing display states for a run, each carrying its label; STALE is shown as "Interrupted"
 * rather than its constant name.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public enum AgentRunDisplayStatus {
    RUNNING("Running"),
    STALE("Interrupted"),
    FAILED("Failed"),
    CANCELLED("Cancelled"),
    COMPLETED("Completed");

    private final @NotNull String label;

    AgentRunDisplayStatus(@NotNull String label) {
        this.label = label;
    }

    public @NotNull String getLabel() {
        return label;
    }
}
