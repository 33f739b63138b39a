package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Where a running repository task writes git's output and what it reports as its current state. */
public final class ExecutionScope {
    @NotNull
    private final CommandOutput output;
    @NotNull
    private final Action3 progress;

    public ExecutionScope(@NotNull CommandOutput output, @NotNull Action3 progress) {
        this.output = output;
        this.progress = progress;
    }

    @NotNull
    public CommandOutput getOutput() {
        return output;
    }

    /** Shows the text as the task's state and notes it in the output. */
    public void setText(@Nullable String text) {
        progress.setText(text);
        if (text != null) {
            output.log(text);
        }
    }
}
