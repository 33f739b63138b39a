package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Transcript reading for agents that print Codex app-server notifications, like the Dummy AI helper. */
final class AgentSupport {
    private AgentSupport() {
    }

    static @NotNull CommandLine buildCommandLine(@NotNull List<OutputLine> lines) {
        return CodexCommandParser.toCommandLine(lines);
    }

    static @NotNull ItemAcceptor defaultAcceptor() {
        return line -> ItemResult.ACCEPTED;
    }

    static @Nullable String outputId(@NotNull OutputLine line) {
        return CodexCommandParser.idOf(line);
    }
}
