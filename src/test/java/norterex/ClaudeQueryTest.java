/*
 * Runs a ClaudeQuery against the script at stubs/claude/claude, started through ProcessAgentRunner
 * in stream-json input and output mode. Every OutputLine the query delivers to the AgentListener
 * is collected. The test then checks that the process succeeded and that stdout carried a result
 * message echoing the prompt.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Claude query: the CLI is started in stream-json mode, initialized and sent the prompt, and its messages reach the listener until the result. */
class ClaudeQueryTest {
    @TempDir
    Path temp;

    @Test
    void claudeQueryRunsUntilTheResultMessage() throws Exception {
        String claude = Path.of("stubs/claude/claude").toAbsolutePath().toString();
        // The launch runs in the temporary directory with the prompt "say hello" and an empty
        // environment map.
        LaunchResult launch = new LaunchResult(List.of(claude, "-p", "--input-format", "stream-json", "--output-format", "stream-json", "--verbose"),
                                               temp, "", "say hello", Map.of());
        // A copy-on-write list lets the listener add lines while the assertions stream over the
        // same list.
        List<OutputLine> lines = new CopyOnWriteArrayList<>();

        OutputChunk result = new ClaudeQuery(launch, new ProcessAgentRunner(), null).install(new AgentListener() {
            @Override
            public void onMessage(@NotNull OutputLine line) {
                lines.add(line);
            }
        }, CancelToken.NONE, SteeringBinder.NONE);

        assertTrue(result.isSuccessful(), () -> "exit code " + result.getExitCode() + ": " + lines);
        // Success alone is not enough: one stdout line must be a JSON object starting with type
        // "result" whose text contains "received: say hello".
        assertTrue(lines.stream().anyMatch(line -> line.getStream() == ProcessStream.STDOUT && line.getText().startsWith("{\"type\":\"result\"")
                                                   && line.getText().contains("received: say hello")), lines::toString);
    }
}
