/*
 * Serves a bare repository over git's plain HTTP protocol behind Basic authentication, then drives
 * the main window's Remote > Fetch so git has to get a login through the program. The test answers
 * the user-name and password dialogs once and waits until origin/main matches the source's HEAD.
 * It then pushes another commit and fetches again without answering anything, so that wait passes
 * only if the program kept the login. The PipeServer handed to the main window and the HTTP server
 * are both stopped in the finally block.
 */
package norterex;

import static norterex.GitFixture.git;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Remote > Fetch from an HTTP remote that asks for a login: git asks the program's credential helper, the program asks the
 * user for the user name and password and git fetches; the next fetch gets them from the program without asking.
 */
class CredentialHelpersTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void anHttpLoginIsAskedOnceAndKept() throws Exception {
        final Path bare = temp.resolve("origin.git");
        git(temp, "init", "-q", "--bare", "-b", "main", bare.toString());
        final Path source = GitFixture.init(temp, "source");
        GitFixture.commit(source, "first", "a.txt", "one\n");
        git(source, "push", "-q", bare.toString(), "main");
        // update-server-info writes the info/refs and pack list files that the plain HTTP protocol
        // reads in place of a smart server; without them the fetch cannot list the remote's refs.
        git(bare, "update-server-info");
        // the bare repository's files over HTTP (git's "dumb" protocol), for alice:secret only
        final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            // Strips the "/origin.git/" prefix, so a request for /origin.git/info/refs maps to
            // info/refs inside the bare repository.
            final Path file = bare.resolve(exchange.getRequestURI().getPath().substring("/origin.git/".length()));
            final String login = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
            // Every request without exactly this header gets the 401 with a Basic challenge,
            // including git's first request, which carries no login; that challenge is what makes
            // git call its credential helper.
            if (!login.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"origin\"");
                // A length of -1 tells HttpServer that no body follows.
                exchange.sendResponseHeaders(401, -1);
            } else if (Files.isRegularFile(file)) {
                final byte[] content = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content);
                }
            } else {
                // git probes optional files during a plain HTTP fetch, so a missing file answers
                // 404 rather than failing the exchange.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        http.start();
        final Path work = GitFixture.init(temp, "work");
        // The server was bound to port 0, so the URL uses whatever free port it actually got.
        git(work, "remote", "add", "origin", "http://localhost:" + http.getAddress().getPort() + "/origin.git");

        final PipeServer server = new PipeServer();
        try {
            display = MainMenuBuilderTest.startMainWindow(temp, work, new RepoMap(), server);
            final Menu remote = MainMenuBuilderTest.menu(MainMenuBuilderTest.mainShell(display).getMenuBar(), "Remote");
            RemoteActionsTest.choose(display, remote, "Fetch...");
            // The user name is asked first, then the password; each answer targets its dialog by
            // name.
            RemoteActionsTest.answer(display, "sgCredentialsUser", "alice", "Continue");
            RemoteActionsTest.answer(display, "sgSshAskPass", "secret", "Continue");
            RemoteActionsTest.until(display, () -> git(work, "rev-parse", "origin/main").equals(git(source, "rev-parse", "HEAD")));
            // The first fetch leaves a task result dialog; it is closed before the second fetch
            // starts.
            RemoteActionsTest.dialog(display, "stdTaskResult3").close();

            // the next fetch asks nothing: git gets the login the program kept
            GitFixture.commit(source, "second", "b.txt", "two\n");
            git(source, "push", "-q", bare.toString(), "main");
            // Refreshed again so the new commit and the moved main ref are visible over HTTP.
            git(bare, "update-server-info");
            RemoteActionsTest.choose(display, remote, "Fetch...");
            // No dialog is answered this time, so this wait can pass only if git got the kept
            // login.
            RemoteActionsTest.until(display, () -> git(work, "rev-parse", "origin/main").equals(git(source, "rev-parse", "HEAD")));
        } finally {
            server.close();
            http.stop(0);
        }
    }
}
