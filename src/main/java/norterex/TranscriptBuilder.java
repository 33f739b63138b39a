package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** Builds the transcript of a conversation from the output lines of its runs, each read by the agent that ran it. */
final class TranscriptBuilder {
    private final @NotNull String id;
    private final @NotNull Map<String, RunSnapshot> runs = new LinkedHashMap<>();
    private final @NotNull Map<String, List<OutputLine>> lines = new LinkedHashMap<>();
    private boolean truncated;

    TranscriptBuilder(@NotNull String id, @NotNull TranscriptOptions options) {
        this.id = id;
    }

    /** Earlier runs of the conversation are left out. */
    void markOmittedRuns() {
        truncated = true;
    }

    void addRun(@NotNull RunSnapshot run, boolean isLast) {
        runs.put(run.runId(), run);
        lines.putIfAbsent(run.runId(), new ArrayList<>());
    }

    /** Earlier output lines of the run are left out. */
    void markTruncated(@NotNull String runId) {
        truncated = true;
    }

    void addLine(@NotNull String runId, @NotNull OutputLine line) {
        Check.notNull(lines.get(runId)).add(line);
    }

    @NotNull Transcript build() throws IOException {
        Transcript transcript = new Transcript(id, List.of(), truncated);
        for (RunSnapshot run : runs.values()) {
            AgentRegistry registry = run.registry();
            transcript = transcript.withTurn(run.meta().prompt(), registry.resolve(registry.loadAgents(lines.get(run.runId())), run.status()).getItems());
        }
        return transcript;
    }
}
