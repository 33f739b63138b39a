package norterex;

import org.jetbrains.annotations.NotNull;

/** Work run against a loaded graph (Context.runWhenReady, LogGraphView.execute); the token tells it to stop early. */
public interface GraphTask {
    void run(@NotNull CancelToken token);
}
