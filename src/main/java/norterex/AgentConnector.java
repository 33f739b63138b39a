package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Starts Agent processes, either to run to their end or to talk to while they run. */
public interface AgentConnector {
    @NotNull OutputChunk connect(@NotNull LaunchResult result, @NotNull AgentListener listener, @NotNull CancelToken token) throws IOException;

    @NotNull OutputSink openDuplex(@NotNull LaunchResult result, @NotNull AgentListener listener) throws IOException;
}
