package norterex;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/** Work a {@link TaskScheduler} runs in the background; the run token tells which request it serves. */
public interface TaskRunner2 {
    void run(@NotNull UUID runToken, @NotNull CancelToken cancel) throws CancellationException2;
}
