/*
 * Starts the Codex stub executable as an app-server over stdio through AgentTransport, with a
 * prompt and a test model. Every output line is collected in a thread-safe list, and the test
 * checks that the run succeeded. The lines are then parsed into a transcript that has a session id
 * and the stub's echo of the model and prompt.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Codex turn: the app-server is started, a thread and a turn are opened, and its notifications reach the listener until the turn ends. */
class AgentTransportTest {
    @TempDir
    Path temp;

    @Test
    void codexTurnRunsThroughTheAppServerUntilTheTurnCompletes() throws Exception {
        // The stub path is relative to the working directory of the test run.
        String codex = Path.of("stubs/codex/codex").toAbsolutePath().toString();
        LaunchResult launch = new LaunchResult(List.of(codex, "-c", "model=gpt-test", "app-server", "--stdio"), temp, "", "say hello", Map.of());
        List<OutputLine> lines = new CopyOnWriteArrayList<>();
        AgentTransport transport = new AgentTransport(launch, new ProcessAgentRunner(),
                                                      new CodexLaunchConfig(temp.toString(), "say hello", "gpt-test", "medium", null, null), null);

        OutputChunk result = transport.install(new AgentListener() {
            @Override
            public void onMessage(@NotNull OutputLine line) {
                lines.add(line);
            }
        }, CancelToken.NONE, SteeringBinder.NONE);

        // The message supplier is evaluated only on failure, and it then shows the exit code and
        // every line received.
        assertTrue(result.isSuccessful(), () -> "exit code " + result.getExitCode() + ": " + lines);
        // The collected lines are parsed into one transcript, which carries the error state, the
        // session id and the final output.
        CommandLine transcript = CodexCommandParser.toCommandLine(lines);
        assertFalse(transcript.isError(), transcript.getErrorMessage());
        assertNotNull(transcript.getSessionId(), "the thread the turn ran in");
        assertEquals("Codex stand-in (gpt-test) received: say hello", transcript.getOutput());
    }
}
