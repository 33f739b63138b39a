package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Transcript reading for agents whose standard output is plain text. */
final class AgentSupport {
    private static final String OUTPUT_ID = "output";

    private AgentSupport() {
    }

    /** The standard output lines as one assistant text; the run reports no session id and no error. */
    static @NotNull CommandLine buildCommandLine(@NotNull List<OutputLine> lines) {
        List<String> text = new ArrayList<>();
        for (OutputLine line : lines) {
            if (line.getStream() == ProcessStream.STDOUT) {
                text.add(line.getText());
            }
        }
        if (text.isEmpty()) {
            return new CommandLine(null, null, List.of());
        }
        ContentItem item = new ContentItem(OUTPUT_ID, ProgressPhase.COMPLETED, new AssistantText(OUTPUT_ID, String.join("\n", text)));
        return new CommandLine(null, null, List.of(item));
    }

    static @NotNull ItemAcceptor defaultAcceptor() {
        return line -> ItemResult.ACCEPTED;
    }

    static @Nullable String outputId(@NotNull OutputLine line) {
        return line.getStream() == ProcessStream.STDOUT ? OUTPUT_ID : null;
    }
}
