package norterex;

import static norterex.GitFixture.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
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

        final List<BranchListRow> rows = pullRequestRows(repository(base + "org/proj/_git/repo"));
        final List<PullRequest> shown = rows.stream().filter(row -> row.commit != null).map(row -> row.commit).toList();
        assertEquals(List.of("#1 Add the feature"), shown.stream().map(PullRequest::toString).toList());
        assertEquals("refs/heads/feature", shown.get(0).getDetails().getSource().getBranch().getName());
        // it belongs to its source branch (the graph labels that branch with it) and is listed below it
        final int at = rows.indexOf(rows.stream().filter(row -> row.commit != null).findFirst().orElseThrow());
        assertEquals("refs/heads/feature", rows.get(at - 1).node.getRef().getName());
        assertSame(rows.get(at - 1).node, shown.get(0).getBranch());
    }

    @Test
    void aPullRequestStaysBelowItsBranchWhenTheBranchesChange() throws Exception {
        startStandIn();
        final String base = System.getProperty("azure.orgUrl");
        send(base + "org/later/_apis/git/repositories/repo/pullrequests?api-version=6.0", "POST",
             "{\"sourceRefName\":\"refs/heads/feature\",\"targetRefName\":\"refs/heads/main\",\"title\":\"Later\"}");
        final Path work = repository(base + "org/later/_git/repo");
        pullRequestRows(work);
        // a branch made outside the program: the refreshed list shows it, and the pull request still below its branch
        git(work, "branch", "other");
        final List<BranchListRow> rows = new ArrayList<>();
        MainMenuBuilderTest.waitFor(display, () -> {
            rows.clear();
            JenkinsStatusProviderTest.collectRows(MainMenuBuilderTest.mainShell(display), rows);
            return rows.stream().anyMatch(row -> row.node != null && row.node.getRef().getName().equals("refs/heads/other"));
        });
        final int at = rows.indexOf(rows.stream().filter(row -> row.commit != null).findFirst().orElseThrow());
        assertSame(rows.get(at - 1).node, rows.get(at).commit.getBranch());
    }

    @Test
    void theFirstRightClickOnAPullRequestShowsItsOwnMenu() throws Exception {
        startStandIn();
        final String base = System.getProperty("azure.orgUrl");
        send(base + "org/menu/_apis/git/repositories/repo/pullrequests?api-version=6.0", "POST",
             "{\"sourceRefName\":\"refs/heads/feature\",\"targetRefName\":\"refs/heads/main\",\"title\":\"Menu\"}");
        pullRequestRows(repository(base + "org/menu/_git/repo"));
        final Menu[] shown = {null};
        display.addFilter(SWT.Show, e -> shown[0] = e.widget instanceof Menu popup ? popup : shown[0]);
        // the right click selects the row (GTK) and asks for the menu before any button is released
        final Table branches = LocalActionsTest.find(MainMenuBuilderTest.mainShell(display), Table.class, "#1 Menu");
        branches.setSelection(List.of(branches.getItems()).stream().map(TableItem::getText).toList().indexOf("#1 Menu"));
        branches.notifyListeners(SWT.MenuDetect, new Event());
        MainMenuBuilderTest.waitFor(display, () -> shown[0] != null);
        assertTrue(MainMenuBuilderTest.item(shown[0], "Close").getEnabled());
        assertFalse(MainMenuBuilderTest.item(shown[0], "Rename").getEnabled());
        shown[0].setVisible(false);
    }

    // a repository with main and the branch feature, whose remote is the stand-in's repository at the URL
    private Path repository(String url) throws Exception {
        final Path work = temp.resolve("work");
        git(temp, "init", "-q", "-b", "main", work.toString());
        GitFixture.commit(work, "first", "a.txt", "one\n");
        git(work, "branch", "feature");
        git(work, "remote", "add", "origin", url);
        return work;
    }

    // the branch list's rows of the repository's window once they show a pull request
    private List<BranchListRow> pullRequestRows(Path work) throws Exception {
        display = MainMenuBuilderTest.startMainWindow(temp, work);
        final List<BranchListRow> rows = new ArrayList<>();
        MainMenuBuilderTest.waitFor(display, () -> {
            rows.clear();
            JenkinsStatusProviderTest.collectRows(MainMenuBuilderTest.mainShell(display), rows);
            return rows.stream().anyMatch(row -> row.commit != null);
        });
        return rows;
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
