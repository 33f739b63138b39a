/*
 * Callback that receives a failed run record, its error and an error reporter to show it; NOOP
 * discards every report.
 */
package norterex;

/// Reports note-storage failures.
@FunctionalInterface
public interface FailureReporter {
    FailureReporter NOOP = (
        runRecord, error, dialogDisplayer) -> {};

    void report(
        @org.jetbrains.annotations.NotNull AgentRunRecord runRecord,
        @org.jetbrains.annotations.NotNull Throwable error,
        @org.jetbrains.annotations.NotNull ErrorReporter dialogDisplayer);
}
