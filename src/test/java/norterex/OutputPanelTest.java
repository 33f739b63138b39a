package norterex;

import static norterex.LocalActionsTest.answer;
import static norterex.LocalActionsTest.choose;
import static norterex.LocalActionsTest.dialog;
import static norterex.LocalActionsTest.find;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.menu;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Window > Output in the running window: the git commands the window's tasks and the Repository menu's actions ran, with
 * git's output, below a command line wider than the window too; a failed Update Submodules shows git's message.
 */
class OutputPanelTest {
    private static final String COMMAND = "git reset --soft HEAD^ --";

    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void failedCommandOpensTheOutputWindowWhichListsItWithGitsError() throws Exception {
        // a single commit: undoing it fails, as HEAD has no parent
        final Path repo = LocalActionsTest.repository(temp);
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        choose(display, menu(mainShell(display).getMenuBar(), "Local"), "Undo Last Commit");
        answer(display, "sgUndoLastCommit", null, "Undo");

        // it opens by itself ("Show automatically for failed command" is on by default)
        // its header names the latest command; the text below lists it with git's error output
        final Shell output = dialog(display, "std.output.standard");
        MainMenuBuilderTest.waitFor(display, () -> find(output, StyledText.class, COMMAND) != null);
        final StyledText text = find(output, StyledText.class, COMMAND);
        MainMenuBuilderTest.waitFor(display, () -> text.getText().contains("fatal:"));
        assertTrue(text.getText().contains("> " + COMMAND + "\n"), text.getText());

        // closed, Window > Output shows it again
        output.close();
        MainMenuBuilderTest.waitFor(display, output::isDisposed);
        choose(display, menu(mainShell(display).getMenuBar(), "Window"), "Output");
        final Shell reopened = dialog(display, "std.output.standard");
        MainMenuBuilderTest.waitFor(display, () -> find(reopened, StyledText.class, COMMAND) != null);
        assertTrue(find(reopened, StyledText.class, COMMAND).getText().contains("> " + COMMAND + "\n"));
    }

    @Test
    void theOutputShowsBelowACommandLongerThanTheWindowIsWide() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final String name = "feature/a-branch-whose-name-makes-the-command-line-wider-than-the-output-window";
        choose(display, menu(mainShell(display).getMenuBar(), "Branch"), "Add Branch");
        answer(display, "stdBranchAdd", name, "Add Branch");
        LocalActionsTest.until(display, () -> GitFixture.git(repo, "branch", "--list", name).contains(name));
        choose(display, menu(mainShell(display).getMenuBar(), "Window"), "Output");
        final Shell output = dialog(display, "std.output.standard");
        MainMenuBuilderTest.waitFor(display, () -> RemoteActionsTest.texts(output).startsWith("git branch --no-track " + name));
        final StyledText log = find(output, StyledText.class, RemoteActionsTest.texts(output).lines().findFirst().orElseThrow());
        MainMenuBuilderTest.waitFor(display, () -> log.getText().contains("> git branch"));
        // once the header is laid out with the whole command line
        final Control header = log.getParent().getChildren()[0];
        MainMenuBuilderTest.waitFor(display, () -> header.getSize().x == header.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
        assertTrue(log.getBounds().y < log.getParent().getClientArea().height / 2, () -> log.getBounds() + " in " + log.getParent().getClientArea());
    }

    @Test
    void failedUpdateSubmodulesShowsGitsMessageAndTheOutputWindowListsIt() throws Exception {
        // a submodule whose URL names no repository: updating it fails
        final Path repo = LocalActionsTest.repository(temp);
        GitFixture.git(repo, "update-index", "--add", "--cacheinfo", "160000," + GitFixture.git(repo, "rev-parse", "HEAD") + ",lib");
        Files.createDirectories(repo.resolve("lib"));
        GitFixture.commit(repo, "lib", ".gitmodules", "[submodule \"lib\"]\n\tpath = lib\n\turl = " + temp.resolve("missing") + "\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        choose(display, menu(mainShell(display).getMenuBar(), "Repository"), "Update Submodules...");
        answer(display, "stdUpdateSubmodules", null, "Update Submodules");

        // the failure dialog carries git's message; Window > Output lists the command with it
        final Shell failed = dialog(display, "sgTaskFailed");
        assertTrue(RemoteActionsTest.texts(failed).contains("fatal:"), RemoteActionsTest.texts(failed));
        failed.close();
        final String command = "git submodule update --init --recursive";
        choose(display, menu(mainShell(display).getMenuBar(), "Window"), "Output");
        final Shell output = dialog(display, "std.output.standard");
        MainMenuBuilderTest.waitFor(display, () -> find(output, StyledText.class, command) != null);
        final String text = find(output, StyledText.class, command).getText();
        assertTrue(text.contains("> " + command + "\n") && text.contains("fatal:"), text);
    }
}
