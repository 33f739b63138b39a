/*
 * Runs configured tools from the main window. Each test writes a tools.yml into the temporary
 * folder that is also passed to startMainWindow, then starts the window on a repository. The first
 * test chooses a repository tool from the Tools menu and waits until the file the tool writes
 * appears in the work tree. The second test selects a commit and a file, then runs a file tool and
 * checks that the tool was given the commit id and the file's path.
 */
package norterex;

import static norterex.GitFixture.git;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tools > a configured tool: its command runs in the shown repository's folder (ToolRunner, ToolTask). */
class ToolRunnerTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stop() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void aToolOfTheToolsMenuRunsInTheRepository() throws Exception {
        final Path work = temp.resolve("work");
        // git init makes temp/work with a branch named main; the fixture commit gives it a HEAD.
        git(temp, "init", "-q", "-b", "main", work.toString());
        GitFixture.commit(work, "first", "a.txt", "one\n");
        // The command writes ran.txt into its working directory, so finding the file in work shows
        // that the tool ran in the repository folder.
        final Tool tool = Tool.create("mark", "Mark Repository", "/bin/sh", "-c \"echo ran > ran.txt\"");
        // With target BOTH and filter "*", the item does not depend on any file being selected.
        tool.setEnabled(true).setTarget(ToolTarget.BOTH).setFilter("*");
        ToolConfig.writeTools(List.of(tool), temp.resolve("tools.yml"));

        display = MainMenuBuilderTest.startMainWindow(temp, work);
        final MenuItem item = MainMenuBuilderTest.item(MainMenuBuilderTest.menu(MainMenuBuilderTest.mainShell(display).getMenuBar(), "Tools"),
                                                       "Mark Repository");
        // chosen again each second until the tab shows the repository and the tool has run
        final long[] chosen = {0};
        // The Selection is sent again at most once a second, because a choice made before the tab
        // shows the repository may do nothing; the one-element array lets the lambda keep the time
        // of the last send.
        MainMenuBuilderTest.waitFor(display, () -> {
            // chosen starts at 0, so the first pass sends the Selection at once.
            if (System.currentTimeMillis() - chosen[0] > 1000) {
                chosen[0] = System.currentTimeMillis();
                item.notifyListeners(SWT.Selection, new Event());
            }
            return Files.exists(work.resolve("ran.txt"));
        });
    }

    @Test
    void aFileToolRunsOnTheSelectedFileWithTheSelectedCommit() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        GitFixture.write(repo.resolve("b.txt"), "two\n");
        // The command echoes the ${commit} value into a file named after ${filePath} with ".ran"
        // appended; the test later reads it back as repo/b.txt.ran.
        final Tool tool = Tool.create("mark", "Mark File", "/bin/sh", "-c \"echo ${commit} > '${filePath}.ran'\"");
        // Target FILE with filter "*.txt" means the item only applies once a matching file, here
        // b.txt, is selected.
        tool.setEnabled(true).setTarget(ToolTarget.FILE).setFilter("*.txt");
        ToolConfig.writeTools(List.of(tool), temp.resolve("tools.yml"));

        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu bar = MainMenuBuilderTest.mainShell(display).getMenuBar();
        BranchActionsTest.selectCommits(display, "first");
        LocalActionsTest.select(LocalActionsTest.showLocalFiles(display, bar, "b.txt"), "b.txt");
        // the Tools menu makes its items anew when it shows: the tool's item is enabled once the file is selected
        final Menu tools = MainMenuBuilderTest.menu(bar, "Tools");
        final MenuItem[] item = new MenuItem[1];
        MainMenuBuilderTest.waitFor(display, () -> {
            // Each pass sends SWT.Show so the menu rebuilds its items, and the item is looked up
            // again because earlier instances are replaced.
            tools.notifyListeners(SWT.Show, new Event());
            return (item[0] = MainMenuBuilderTest.item(tools, "Mark File")).getEnabled();
        });
        item[0].notifyListeners(SWT.Selection, new Event());
        // The file must hold HEAD's full id; strip() removes the newline that echo adds.
        LocalActionsTest.until(display, () -> git(repo, "rev-parse", "HEAD").equals(Files.readString(repo.resolve("b.txt.ran")).strip()));
    }
}
