package norterex;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Runs a prepared agent process to its end; its prompt goes in on standard input, so it takes no steering. */
final class ParsedToolProvider implements ToolProvider {
    private final @NotNull LaunchResult launch;
    private final @NotNull AgentConnector connector;

    ParsedToolProvider(@NotNull LaunchResult launch, @NotNull AgentConnector connector) {
        this.launch = launch;
        this.connector = connector;
    }

    @Override
    public @NotNull OutputChunk install(@NotNull AgentListener listener, @NotNull CancelToken token, @NotNull SteeringBinder binder) throws IOException {
        return connector.connect(launch, listener, token);
    }

    @Override
    public @NotNull String getName() {
        return launch.getName();
    }

    @Override
    public @NotNull List getAliases() {
        return launch.getCommand();
    }
}
