package norterex;

import static norterex.GitFixture.git;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Remote > Create Pull Request on a branch with commits its remote branch lacks: the program asks to push it first,
 * pushes it, and creates the pull request on the Azure DevOps stand-in, which the branch list then shows; Close on its row
 * abandons it and the list drops it.
 */
class CreatePullRequestActionTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stop() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void createsThePullRequestAfterPushingTheBranch() throws Exception {
        AzurePullRequestsTest.startStandIn();
        final Path bare = temp.resolve("remote.git");
        git(temp, "init", "-q", "--bare", "-b", "main", bare.toString());
        final Path work = temp.resolve("work");
        git(temp, "init", "-q", "-b", "main", work.toString());
        GitFixture.commit(work, "first", "a.txt", "one\n");
        // the remote is the stand-in's repository; its commits go to the local bare repository
        git(work, "remote", "add", "origin", System.getProperty("azure.orgUrl") + "org/proj/_git/created");
        git(work, "config", "remote.origin.pushurl", bare.toString());
        git(work, "push", "-q", "-u", "origin", "main");
        git(work, "checkout", "-q", "-b", "feature");
        GitFixture.commit(work, "second", "a.txt", "two\n");
        git(work, "push", "-q", "-u", "origin", "feature");
        GitFixture.commit(work, "third", "a.txt", "three\n");

        display = MainMenuBuilderTest.startMainWindow(temp, work);
        RemoteActionsTest.choose(display, MainMenuBuilderTest.menu(MainMenuBuilderTest.mainShell(display).getMenuBar(), "Remote"),
                                 "Create Pull Request");
        RemoteActionsTest.answer(display, "stdCreatePullRequestPush", null, "Push");
        final List<BranchListRow> rows = new ArrayList<>();
        MainMenuBuilderTest.waitFor(display, () -> {
            rows.clear();
            JenkinsStatusProviderTest.collectRows(MainMenuBuilderTest.mainShell(display), rows);
            return rows.stream().anyMatch(row -> row.commit != null);
        });
        final PullRequest shown = rows.stream().filter(row -> row.commit != null).findFirst().orElseThrow().commit;
        assertEquals("#1 feature", shown.toString());
        assertEquals("refs/heads/main", shown.getDetails().getTarget().getBranch().getName());
        assertEquals(git(work, "rev-parse", "feature"), git(bare, "rev-parse", "feature"));
        // Window > Output lists the push's command line
        LocalActionsTest.choose(display, MainMenuBuilderTest.menu(MainMenuBuilderTest.mainShell(display).getMenuBar(), "Window"), "Output");
        final Shell output = LocalActionsTest.dialog(display, "std.output.standard");
        MainMenuBuilderTest.waitFor(display, () -> RemoteActionsTest.texts(output).startsWith("git push --porcelain"));
        output.close();

        // Close on the pull request's row: abandoned on the stand-in, the list drops it
        final Menu menu = CodexAgentActionTest.branchMenuOnceEnabled(display, "#1 feature", "Close");
        MainMenuBuilderTest.item(menu, "Close").notifyListeners(SWT.Selection, new Event());
        menu.setVisible(false);
        RemoteActionsTest.answer(display, "stdClosePullRequest", null, "Close");
        MainMenuBuilderTest.waitFor(display, () -> {
            rows.clear();
            JenkinsStatusProviderTest.collectRows(MainMenuBuilderTest.mainShell(display), rows);
            return !rows.isEmpty() && rows.stream().noneMatch(row -> row.commit != null);
        });
    }
}
