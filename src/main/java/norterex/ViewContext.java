package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/** The services the application's views share: the executor their background work runs on. */
public interface ViewContext {
    @NotNull
    Executor getExecutor();
}
