/*
 * Queues run events and drains them on the executor, so events are handled one after another in
 * arrival order.
 */
package norterex;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/** Hands the Agent run changes to the note workflow on its executor, one at a time and in the order they came. */
final class ChangeDispatcher {
    private final @NotNull AgentNoteWorkflow workflow;
    private final @NotNull Executor executor;
    private final @NotNull Deque<AgentEvent2> pending = new ArrayDeque<>();
    /**
     * True while a drain task is scheduled or running; this keeps a second drain from starting.
     */
    private boolean draining;

    ChangeDispatcher(@NotNull AgentNoteWorkflow workflow, @NotNull Executor executor) {
        this.workflow = workflow;
        this.executor = executor;
    }

    void dispatch(@NotNull AgentEvent2 event) {
        synchronized (this) {
            pending.addLast(event);
            if (draining) {
                return;
            }
            draining = true;
        }
        // Only the caller that set draining submits a task, and it does so after leaving the lock.
        executor.execute(this::drain);
    }

    private void drain() {
        while (true) {
            AgentEvent2 event;
            synchronized (this) {
                event = pending.pollFirst();
                if (event == null) {
                    // Cleared under the same lock as the empty poll, so an event dispatched at
                    // that moment starts a new drain instead of being stranded.
                    draining = false;
                    return;
                }
            }
            // The handler runs outside the lock, so dispatch never waits on it.
            workflow.handleRunEvent(event);
        }
    }
}
