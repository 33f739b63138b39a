package norterex;

import static norterex.GitFixture.git;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.askpass.CredentialStore;
import com.miratra.norterex.transport.askpass.GitCredentialsHandler;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;
import com.sun.net.httpserver.HttpServer;

/**
 * A fetch from an HTTP remote that asks for a login: git asks the program's credential helper, the program asks the user for
 * the user name and password and git fetches; the next fetch gets them from the program without asking.
 */
class CredentialHelpersTest {
    @TempDir
    Path temp;

    @Test
    void anHttpLoginIsAskedOnceAndKept() throws Exception {
        final Path bare = temp.resolve("origin.git");
        git(temp, "init", "-q", "--bare", "-b", "main", bare.toString());
        final Path source = GitFixture.init(temp, "source");
        GitFixture.commit(source, "first", "a.txt", "one\n");
        git(source, "push", "-q", bare.toString(), "main");
        git(bare, "update-server-info");
        // the bare repository's files over HTTP (git's "dumb" protocol), for alice:secret only
        final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            final Path file = bare.resolve(exchange.getRequestURI().getPath().substring("/origin.git/".length()));
            final String login = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
            if (!login.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"origin\"");
                exchange.sendResponseHeaders(401, -1);
            } else if (Files.isRegularFile(file)) {
                final byte[] content = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        http.start();
        final Path work = GitFixture.init(temp, "work");
        git(work, "remote", "add", "origin", "http://localhost:" + http.getAddress().getPort() + "/origin.git");

        final Display display = new Display();
        final SshAskPassUiRegistry askPass = new SshAskPassUiRegistry();
        final PipeServer server = new PipeServer();
        server.register(new GitCredentialsHandler(askPass, new CredentialStore()));
        server.start();
        try {
            final Shell window = new Shell(display);
            window.open();
            final AppContext app = new AppContext(server.getPort(), askPass, new AppState(
                    new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
            final ConversationRef repository = ConversationRef.rootFor(work, FileSystemAccess.create(null, null), OpenMode2.DEFAULT);
            final GitContext context = new GitContext(app, Path.of("git"), repository, Cleanup.getShellTrackers().create(window));

            final CompletableFuture<Void> fetch = fetch(repository, context);
            RemoteActionsTest.answer(display, "sgCredentialsUser", "alice", "Continue");
            RemoteActionsTest.answer(display, "sgSshAskPass", "secret", "Continue");
            MainMenuBuilderTest.waitFor(display, fetch::isDone);
            fetch.join();
            assertEquals(git(source, "rev-parse", "HEAD"), git(work, "rev-parse", "origin/main"));

            // the second fetch asks nothing: git gets the login the program kept
            final CompletableFuture<Void> again = fetch(repository, context);
            MainMenuBuilderTest.waitFor(display, again::isDone);
            again.join();
        } finally {
            server.close();
            http.stop(0);
            MainMenuBuilderTest.stopMainWindow(display);
        }
    }

    private static CompletableFuture<Void> fetch(ConversationRef repository, GitContext context) {
        return CompletableFuture.runAsync(() -> {
            try {
                new PullOperation(repository, repository.getRemotes().getPrimary(), false, false, false, SubmoduleArgs.checkout,
                                  new SubmoduleConfig(true), Cleanup.getErrorReporter())
                        .execute(new ClientEnvironmentFactory(Path.of("git"), FileSystemAccess.create(null, null), context::createEnvironment),
                                 () -> CommandOutput.NULL, new ProgressMonitor() {
                                 }, Action3.NONE, CancelToken.NONE);
            } catch (RepositoryException e) {
                throw new IllegalStateException(e.getMessage() + ": " + e.getUserDetails(), e);
            }
        });
    }
}
