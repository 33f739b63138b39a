package norterex;

import org.jetbrains.annotations.NotNull;

final class ResetTaskAction extends UiAction
{
    @NotNull
    private final TaskState task;
    
    public ResetTaskAction(@NotNull final TaskState task) {
        this.task = task;
    }
    
    @Override
    protected void run() {
        this.task.setCurrent(null);
    }
}
