/*
 * Runs real git commands through the program's GitCommand layer, using a git executable found on
 * the PATH. The first test starts a PipeServer with an SSH handler and gives its port to the app
 * context. It then runs ls-remote against a loopback port that has already been closed, and checks
 * that the failure's user details carry the program's SSH prefix. The second test removes two
 * paths from the index and checks that the file stays on disk. The third feeds bytes to two
 * LineOutputStreams that share one collecting list.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;
import com.miratra.norterex.transport.ssh.SshPipeTransport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitCommandTest {
    @TempDir
    Path dir;

    @Test
    void gitsSshHelperReachesTheRunningProgram() throws Exception {
        Path work = GitFixture.init(dir, "work");
        int closedPort;
        // Binding port 0 on loopback yields a free port. Closing the socket at once leaves that
        // port with nothing listening, so the ssh connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        SshAskPassUiRegistry askPass = new SshAskPassUiRegistry();
        PipeServer server = new PipeServer();
        server.register(new SshPipeHandler(new SshPipeTransport(askPass)));
        server.start();
        // The server is started before the command runs and is always closed in finally, even when
        // an assertion fails.
        try {
            LsRemote command = new LsRemote(new GitContext(app(server.getPort(), askPass), gitOnPath(), new WorkPath(work), null));

            RepositoryException e = assertThrows(RepositoryException.class,
                    () -> command.list("ssh://git@localhost:" + closedPort + "/repo.git"));
            // The details are also used as the assertion message, so a failure prints what git
            // actually reported.
            assertTrue(e.getUserDetails().contains("NorteRex SSH: "), e.getUserDetails());
        } finally {
            server.close();
        }
    }

    @Test
    void removesPathsFromTheIndex() throws Exception {
        Path work = GitFixture.init(dir, "work");
        GitFixture.commit(work, "files", "a.txt", "a", "b/c.txt", "c", "d.txt", "d");
        SshAskPassUiRegistry askPass = new SshAskPassUiRegistry();
        GitContext context = new GitContext(app(0, askPass), gitOnPath(), new WorkPath(work), null);

        new RemoveCommand(context, new CommandContext() {
        }).removeAll(List.of(RelativePath.of("a.txt"), RelativePath.of("b/c.txt")), true, false, CommandOutput.NULL, Action3.NONE);

        assertEquals("d.txt", GitFixture.git(work, "ls-files"));
        assertTrue(Files.exists(work.resolve("b/c.txt")));
    }

    @Test
    void outputLinesGoToTheStreamTheyCameFrom() throws Exception {
        List<String> lines = new ArrayList<>();
        // Both streams add to the same list. The expectation below contains only stdout's lines,
        // and "err" from the stream built with false does not appear.
        try (LineOutputStream stdout = new LineOutputStream(new LineCollector(lines), true);
             LineOutputStream stderr = new LineOutputStream(new LineCollector(lines), false)) {
            // "\r\n" is removed from "out". "last" has no line ending and reaches the list only
            // when the streams close at the end of the try block.
            stdout.write("out\r\nlast".getBytes(StandardCharsets.UTF_8));
            stderr.write("err\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(List.of("out", "last"), lines);
    }

    private AppContext app(int port, SshAskPassUiRegistry askPass) {
        return new AppContext(port, askPass, new AppState(new AppSettings(new UserConfigStore(dir.resolve("settings.properties"))),
                new RepoMap(), new WindowGroups(List.of(), List.of())));
    }

    private static Path gitOnPath() {
        // Takes the first PATH folder that holds an executable named "git". If no folder has one,
        // orElseThrow fails the test.
        return Stream.of(System.getenv("PATH").split(File.pathSeparator))
                .map(folder -> Path.of(folder, "git"))
                .filter(Files::isExecutable)
                .findFirst().orElseThrow();
    }

    /**
     * Exposes GitCommand's run for a single ls-remote call, with an empty anonymous
     * CommandContext.
     */
    private static final class LsRemote extends GitCommand {
        LsRemote(GitContext context) {
            super(context, new CommandContext() {
            });
        }

        void list(String url) throws RepositoryException {
            run(CommandLine2.of("ls-remote", new String[]{url}), CommandOutput.NULL);
        }
    }
}
