/*
 * Run status where only RUNNING counts as running; the other three are the outcomes a finished run
 * is recorded with.
 */
package norterex;

public enum AgentRunStatus {
    RUNNING,
    COMPLETED,
    FAILED,
    CANCELLED;

    public boolean isRunning() {
        return this == RUNNING;
    }

    public boolean isNotRunning() {
        return this != RUNNING;
    }
}
