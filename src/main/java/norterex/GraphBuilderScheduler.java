package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Gets the chance to show an intermediate graph while the log graph is still being built.
 */
public interface GraphBuilderScheduler {
    void accept(int commitCount, @NotNull ThreadExecutor executor, @NotNull GraphFactory graph);
}
