package norterex;

import static norterex.GitFixture.git;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The branch list shows the active pull requests of a repository whose remote is on Azure DevOps (the stand-in
 * stubs/azure-devops, reached through the settings azure.orgUrl and azure.token): an abandoned one is not shown.
 */
class AzurePullRequestsTest {
    @TempDir
    Path temp;

    // one stand-in for the test process: the program reads the settings naming it once (AzureHosts)
    private static Process standIn;

    private Display display;

    @AfterEach
    void stop() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void theBranchListShowsTheActivePullRequests() throws Exception {
        startStandIn();
        final String base = System.getProperty("azure.orgUrl");
        final String pullRequests = base + "org/proj/_apis/git/repositories/repo/pullrequests?api-version=6.0";
        send(pullRequests, "POST", "{\"sourceRefName\":\"refs/heads/feature\",\"targetRefName\":\"refs/heads/main\",\"title\":\"Add the feature\"}");
        send(pullRequests, "POST", "{\"sourceRefName\":\"refs/heads/old\",\"targetRefName\":\"refs/heads/main\",\"title\":\"Old work\"}");
        send(pullRequests.replace("pullrequests?", "pullrequests/2?"), "PATCH", "{\"status\":\"abandoned\"}");

        final Path work = temp.resolve("work");
        git(temp, "init", "-q", "-b", "main", work.toString());
        GitFixture.commit(work, "first", "a.txt", "one\n");
        git(work, "remote", "add", "origin", base + "org/proj/_git/repo");

        display = MainMenuBuilderTest.startMainWindow(temp, work);
        final List<BranchListRow> rows = new ArrayList<>();
        MainMenuBuilderTest.waitFor(display, () -> {
            rows.clear();
            JenkinsStatusProviderTest.collectRows(MainMenuBuilderTest.mainShell(display), rows);
            return rows.stream().anyMatch(row -> row.commit != null);
        });
        final List<PullRequest> shown = rows.stream().filter(row -> row.commit != null).map(row -> row.commit).toList();
        assertEquals(List.of("#1 Add the feature"), shown.stream().map(PullRequest::toString).toList());
        assertEquals("refs/heads/feature", shown.get(0).getDetails().getSource().getBranch().getName());
    }

    // starts the stand-in once and points the program at it (azure.orgUrl, azure.token); CreatePullRequestActionTest uses it too
    static synchronized void startStandIn() throws Exception {
        if (standIn != null) {
            return;
        }
        standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "--source", "17",
                                     Path.of("stubs", "azure-devops", "azure-devops").toAbsolutePath().toString(), "0").start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        final String port = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8)).readLine().substring("port=".length());
        System.setProperty("azure.orgUrl", "http://localhost:" + port + "/");
        System.setProperty("azure.token", "secret");
    }

    // another client of the server (the web page) creates and abandons pull requests; returns the server's answer
    static String send(String url, String method, String json) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                                                          .method(method, HttpRequest.BodyPublishers.ofString(json)).build(),
                                               HttpResponse.BodyHandlers.ofString()).body();
    }
}
