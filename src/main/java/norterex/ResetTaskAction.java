/*
 * Action whose execute clears the task state's current value by setting it to null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class ResetTaskAction extends Action2
{
    @NotNull
    private final TaskState task;
    
    public ResetTaskAction(@NotNull final TaskState task) {
        this.task = task;
    }
    
    @Override
    protected void execute() {
        this.task.setCurrent(null);
    }
}
