package norterex;

import static norterex.GitFixture.git;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;
import com.miratra.norterex.transport.ssh.SshPipeTransport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A fetch of an ssh:// remote runs through the program's SSH relay (SgSshMain → the program's server → JSch). */
class PullOperationTest {
    @TempDir
    Path temp;

    @Test
    void sshFetchGoesThroughTheProgramsRelay() throws Exception {
        final Path work = GitFixture.init(temp, "work");
        int closedPort;
        // Binding port 0 picks a free port; closing the socket at once leaves that port with no
        // listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        git(work, "remote", "add", "origin", "ssh://git@localhost:" + closedPort + "/repo.git");
        final SshAskPassUiRegistry askPass = new SshAskPassUiRegistry();
        final PipeServer server = new PipeServer();
        // The same ask-pass registry goes to the transport and to the AppContext.
        server.register(new SshPipeHandler(new SshPipeTransport(askPass)));
        server.start();
        try {
            final AppContext app = new AppContext(server.getPort(), askPass, new AppState(
                    new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
            final ConversationRef repository = ConversationRef.rootFor(work, FileSystemAccess.create(null, null), OpenMode2.DEFAULT);
            final GitContext context = new GitContext(app, Path.of("git"), repository, null);
            final PullOperation fetch = new PullOperation(repository, repository.getRemotes().getPrimary(), false, false, false,
                    SubmoduleArgs.checkout, new SubmoduleConfig(true), Cleanup.getErrorReporter());

            // No output sink, an empty progress monitor, no follow-up action and no cancellation;
            // only the thrown error is examined.
            final RepositoryException e = assertThrows(RepositoryException.class, () -> fetch.execute(
                    new ClientEnvironmentFactory(Path.of("git"), FileSystemAccess.create(null, null), context::createEnvironment),
                    () -> CommandOutput.NULL, new ProgressMonitor() {
                    }, Action3.NONE, CancelToken.NONE));
            // The details are passed as the failure message so a mismatch shows what was actually
            // reported.
            assertTrue(e.getUserDetails().contains("NorteRex SSH: "), e.getUserDetails());
        } finally {
            server.close();
        }
    }
}
