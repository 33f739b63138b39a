/*
 * Tracks one named task's items and derives its overall status. markCompleted records an item as
 * completed and clears any failure, while markResult removes it from the completed set and records
 * whether it failed. getState reports IN_PROGRESS until finished is set and no item is left in the
 * completed set. It then reports FAILED if hasFailure is set or any item failed, otherwise
 * COMPLETED. Null items are ignored.
 */
package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TaskStatusTracker {
    @NotNull
    final String name;
    @NotNull
    private final Set<String> completedItems;
    @NotNull
    private final Set<String> failedItems;
    /**
     * Starts as IN_PROGRESS and is not updated by getState, which computes its result from the
     * sets and flags.
     */
    @NotNull
    RunStatus state;
    boolean finished;
    boolean hasFailure;

    TaskStatusTracker(@NotNull String name) {
        this.completedItems = new HashSet<>();
        this.failedItems = new HashSet<>();
        this.state = RunStatus.IN_PROGRESS;
        this.name = name;
    }

    final void markCompleted(@Nullable String item) {
        if (item != null) {
            this.completedItems.add(item);
            this.failedItems.remove(item);
        }
    }

    final void markResult(@Nullable String item, boolean failed) {
        if (item != null) {
            this.completedItems.remove(item);
            if (failed) {
                this.failedItems.add(item);
            } else {
                this.failedItems.remove(item);
            }
        }
    }

    @NotNull
    final RunStatus getState() {
        RunStatus status;

        // For example, with finished set, a result recorded for every completed item and one of
        // them failed, the result is FAILED.
        if (this.finished && this.completedItems.isEmpty()) {
            status = !this.hasFailure && this.failedItems.isEmpty() ? RunStatus.COMPLETED : RunStatus.FAILED;
            if ((status) == null) {
                throw new IllegalStateException("@NotNull method must not return null");
            } else {
                return status;
            }
        } else {
            status = RunStatus.IN_PROGRESS;
            if ((status) == null) {
                throw new IllegalStateException("@NotNull method must not return null");
            } else {
                return status;
            }
        }
    }
}
