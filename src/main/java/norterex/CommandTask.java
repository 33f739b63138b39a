package norterex;

import java.util.concurrent.Executor;

import com.miratra.norterex.AppContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Runs the commands of a drop group (HistoryPanel's createFilterGroup): a SYNC one at once on the calling thread, else on the executor. */
final class CommandTask {
    private final @NotNull TaskKind kind;
    private final @NotNull Executor executor;

    CommandTask(@Nullable TaskLabel label, @NotNull TaskKind kind, @NotNull Executor executor, @NotNull RefRules rules, @NotNull AppContext app) {
        this.kind = kind;
        this.executor = executor;
    }

    void run(@NotNull Runnable command) {
        if (kind == TaskKind.SYNC) {
            command.run();
        } else {
            executor.execute(command);
        }
    }
}
