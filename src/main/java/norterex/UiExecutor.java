package norterex;

import org.jetbrains.annotations.NotNull;

/** Runs a log view's background work (its reveals). */
@FunctionalInterface
public interface UiExecutor {
    void execute(@NotNull Runnable runnable);
}
