package norterex;

import org.jetbrains.annotations.Nullable;

/** A task's running activities and what it says about the current one (StateAggregator keeps one per task key). */
final class TaskState {
    int count;
    @Nullable
    String message;
    @Nullable
    String details;

    /** Sets the current activity's message; null: none, its details go too. */
    void setCurrent(@Nullable String current) {
        message = current;
        if (current == null) {
            details = null;
        }
    }
}
