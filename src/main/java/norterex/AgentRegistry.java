/*
 * Declares how agent definitions are read from output lines: loading them into a command line,
 * taking a line's id, matching lines, resolving a command line against a run status, and supplying
 * per-id acceptors and a line filter.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AgentRegistry {
    @NotNull
    CommandLine loadAgents(@NotNull List<OutputLine> lines) throws IOException;

    @Nullable
    String getIdOf(@NotNull OutputLine line);

    @NotNull
    CommandLine resolve(@NotNull CommandLine commandLine, @NotNull AgentRunStatus status);

    boolean matches(@NotNull OutputLine line);

    @NotNull
    ItemAcceptor acceptorFor(@Nullable String id);

    @NotNull
    ItemFilter getFilter();
}
