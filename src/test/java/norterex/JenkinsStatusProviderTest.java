/*
 * Runs the local Jenkins server from stubs/jenkins as its own process, reports builds to it over
 * HTTP, and checks the CI status the running main window shows on its branch list. startJenkins
 * launches the server, reads its port and, for HTTPS, its certificate, and sets the system
 * properties that point the program at it, so it must run before the window starts; stop clears
 * them and ends the process. report posts a build for a commit and remote URL, and branchStatus
 * and collectRows find the branch list rows once one has a status. The tests cover how builds are
 * combined into one run, a server over HTTPS, and a build reported after the window is open.
 */
package norterex;

import static norterex.GitFixture.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The running window shows the CI state of a branch's tip commit from the Jenkins stand-in (stubs/jenkins): a build of the
 * commit from the repository's remote counts, another repository's build does not; a server over HTTPS is read with the
 * certificates the user's Java trust store holds.
 */
class JenkinsStatusProviderTest {
    @TempDir
    Path temp;

    private Display display;
    /**
     * The server process, ended in stop when a test started it.
     */
    private Process jenkins;

    @AfterEach
    void stop() {
        MainMenuBuilderTest.stopMainWindow(display);
        // The properties are cleared so a later test in the same JVM does not see this server or
        // trust store.
        System.clearProperty("jenkins.url");
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        if (jenkins != null) {
            jenkins.destroy();
        }
    }

    @Test
    void theBranchShowsItsCommitsJenkinsBuild() throws Exception {
        final Path work = repository();
        final String server = startJenkins("http");
        final String head = git(work, "rev-parse", "HEAD");
        final String origin = git(work, "config", "remote.origin.url");
        // Two builds of the job build make the newest #2 and successful; tests without a result
        // keeps running; other names another remote and so is not counted.
        report(server, "build", head, origin, "FAILURE");
        report(server, "build", head, origin, "SUCCESS");
        report(server, "tests", head, origin, null);
        report(server, "other", head, "https://elsewhere.example/other.git", "FAILURE");

        display = MainMenuBuilderTest.startMainWindow(temp, work);
        // Waits for the branch row of the cloned repository's main to get a status.
        final CiStatus status = branchStatus();
        // build #2 succeeded, tests #1 still runs: the run is pending, numbered by its newest build, without a start
        assertEquals(BuildResult.pending, status.getResult());
        assertEquals(2, status.getRunNumber());
        assertNull(status.getStartedAt());
        assertEquals(List.of("build=success", "tests=pending"),
                     status.getBuilds().stream().map(job -> job.getName() + "=" + job.getResult()).sorted().toList());
    }

    @Test
    void aServerOverHttpsIsReadWithTheCertificatesJavaTrusts() throws Exception {
        final Path work = repository();
        final String server = startJenkins("https");
        report(server, "build", git(work, "rev-parse", "HEAD"), git(work, "config", "remote.origin.url"), "FAILURE");

        display = MainMenuBuilderTest.startMainWindow(temp, work);
        final CiStatus status = branchStatus();
        assertEquals(BuildResult.failure, status.getResult());
        // A single failing build gives a failed run numbered 1.
        assertEquals(1, status.getRunNumber());
    }

    @Test
    void aBuildReportedLaterIsDrawnAfterRefreshOnTheBranchAndItsPullRequest() throws Exception {
        AzurePullRequestsTest.startStandIn();
        final String origin = System.getProperty("azure.orgUrl") + "org/ci/_git/repo";
        // A pull request from main to next on the origin repository, so the branch list shows it
        // as #1 CI.
        AzurePullRequestsTest.send(origin.replace("_git/repo", "_apis/git/repositories/repo/pullrequests"), "POST",
                                   "{\"sourceRefName\":\"refs/heads/main\",\"targetRefName\":\"refs/heads/next\",\"title\":\"CI\"}");
        final Path work = GitFixture.init(temp, "work");
        GitFixture.commit(work, "first", "a.txt", "one\n");
        git(work, "remote", "add", "origin", origin);
        final String server = startJenkins("http");
        display = MainMenuBuilderTest.startMainWindow(temp, work);
        final Table[] branches = {null};
        // The assignment inside the condition keeps the table found on the last poll.
        MainMenuBuilderTest.waitFor(display, () -> (branches[0] = LocalActionsTest.find(MainMenuBuilderTest.mainShell(display), Table.class, "#1 CI")) != null);
        final List<BranchListRow> painted = new ArrayList<>();
        // Records every row painted from now on, so the later repaint can be seen.
        branches[0].addListener(SWT.PaintItem, e -> painted.add((BranchListRow) e.item.getData()));

        // The build is reported after the window has loaded, so only the View menu's Refresh can
        // bring it in.
        report(server, "build", git(work, "rev-parse", "HEAD"), origin, "SUCCESS");
        LocalActionsTest.choose(display, MainMenuBuilderTest.menu(MainMenuBuilderTest.mainShell(display).getMenuBar(), "View"), "Refresh");
        // the list is drawn again with the run of the branch's commit on the branch's row and on its pull request's
        MainMenuBuilderTest.waitFor(display, () -> painted.stream().anyMatch(row -> row.node != null && row.status != null)
                                                   && painted.stream().anyMatch(row -> row.commit != null && row.status != null));
        assertEquals(BuildResult.success, painted.stream().filter(row -> row.node != null && row.status != null).findFirst().orElseThrow().status.getResult());
        assertEquals(BuildResult.success, painted.stream().filter(row -> row.commit != null && row.status != null).findFirst().orElseThrow().status.getResult());
    }

    private Path repository() throws Exception {
        // A bare origin with main is cloned into work, so remote.origin.url is set and matches the
        // URL the builds are reported for.
        final Path bare = temp.resolve("origin.git");
        git(temp, "init", "-q", "--bare", "-b", "main", bare.toString());
        git(temp, "clone", "-q", bare.toString(), "work");
        final Path work = temp.resolve("work");
        GitFixture.commit(work, "first", "a.txt", "one\n");
        return work;
    }

    // starts the stand-in and points the program at it
    private String startJenkins(String scheme) throws Exception {
        // The server's source file is run by the JDK's own launcher; "--https" asks for TLS, and
        // for HTTP "0" is passed.
        jenkins = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "--source", "17",
                                     Path.of("stubs", "jenkins", "jenkins").toAbsolutePath().toString(), scheme.equals("https") ? "--https" : "0").start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(jenkins.getInputStream(), StandardCharsets.UTF_8));
        // The server's first output line is "port=" followed by the port it listens on.
        final String port = out.readLine().substring("port=".length());
        if (scheme.equals("https")) {
            // the user's trust store (javax.net.ssl.trustStore) holds the server's certificate
            final KeyStore trusted = KeyStore.getInstance("PKCS12");
            // Loading with no stream makes an empty key store to add the server's certificate to.
            trusted.load(null, null);
            trusted.setCertificateEntry("jenkins", CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode(out.readLine().substring("certificate=".length())))));
            final Path store = temp.resolve("trusted.p12");
            try (OutputStream file = Files.newOutputStream(store)) {
                trusted.store(file, "trusted".toCharArray());
            }
            // These properties are read when the default SSL context is first made, so they are
            // set before the window starts.
            System.setProperty("javax.net.ssl.trustStore", store.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "trusted");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        // The trailing slash lets report append "job/" directly.
        final String server = scheme + "://localhost:" + port + "/";
        System.setProperty("jenkins.url", server);
        return server;
    }

    // the CI status of the branch list's row, once it has one
    private CiStatus branchStatus() {
        final List<BranchListRow> rows = new ArrayList<>();
        MainMenuBuilderTest.waitFor(display, () -> {
            // The list is emptied on each poll, so only the rows shown now are searched.
            rows.clear();
            collectRows(MainMenuBuilderTest.mainShell(display), rows);
            return rows.stream().anyMatch(row -> row.status != null);
        });
        return rows.stream().filter(row -> row.status != null).findFirst().orElseThrow().status;
    }

    // a build agent reports a build (the test trusts the stand-in's own certificate)
    private static void report(String server, String job, String sha1, String remoteUrl, String result) throws Exception {
        final SSLContext tls = SSLContext.getInstance("TLS");
        // The trust manager checks no certificate, so reports reach the HTTPS server without the
        // trust store file.
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // Only the remote URL is URL-encoded; without a result the field is left out, which the
        // tests expect to leave the build running.
        final String form = "sha1=" + sha1 + "&remoteUrl=" + URLEncoder.encode(remoteUrl, StandardCharsets.UTF_8) + (result != null ? "&result=" + result : "");
        HttpClient.newBuilder().sslContext(tls).build()
                  .send(HttpRequest.newBuilder(URI.create(server + "job/" + job + "/builds")).POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                        HttpResponse.BodyHandlers.discarding());
    }

    /**
     * Walks every control depth first, hidden ones included, and gathers the items of any table
     * whose data is a BranchListRow.
     */
    static void collectRows(Control control, List<BranchListRow> rows) {
        if (control instanceof Table table) {
            for (TableItem item : table.getItems()) {
                if (item.getData() instanceof BranchListRow row) {
                    rows.add(row);
                }
            }
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                collectRows(child, rows);
            }
        }
    }
}
