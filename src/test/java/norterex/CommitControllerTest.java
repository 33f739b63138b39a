/*
 * Drives the commit pane's Commit action in the running main window. A pre-commit hook first makes
 * git refuse the commit. The test checks that the refusal dialog is shown and the typed message
 * kept, then removes the hook and commits again. That second commit must record only the staged
 * a.txt, clear the message and leave b.txt untouched.
 */
package norterex;

import static norterex.GitFixture.git;
import static norterex.LocalActionsTest.answer;
import static norterex.LocalActionsTest.choose;
import static norterex.LocalActionsTest.find;
import static norterex.LocalActionsTest.until;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The commit pane's Commit (CommitController) in the running window: the index committed alone, git's refusal shown. */
class CommitControllerTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void stagedChangeIsCommittedAloneAfterGitsRefusalIsShown() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        GitFixture.write(repo.resolve("a.txt"), "two\n");
        GitFixture.write(repo.resolve("b.txt"), "bee\n");
        git(repo, "add", "a.txt");
        // The hook writes a line to stderr and exits 1, so git aborts every commit while it
        // exists.
        final Path hook = repo.resolve(".git/hooks/pre-commit");
        Files.createDirectories(hook.getParent());
        Files.writeString(hook, "#!/bin/sh\necho refused by the hook >&2\nexit 1\n");
        // Git runs a hook only when it is executable, so the permission is set after the file is
        // written.
        hook.toFile().setExecutable(true);
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Menu bar = mainShell(display).getMenuBar();
        // The local files view is shown and waited on until b.txt is listed, so the pane reflects
        // the modified a.txt and the new b.txt.
        LocalActionsTest.showLocalFiles(display, bar, "b.txt");
        final StyledText[] message = new StyledText[1];
        // The message field is found by its hint "1 staged file to commit": only a.txt is staged.
        until(display, () -> (message[0] = find(mainShell(display), StyledText.class, "1 staged file to commit")) != null);
        message[0].setText("second");
        choose(display, menu(bar, "Local"), "Commit");
        // The failure dialog "stdCommitFailed" is closed without typing anything. The message must
        // survive the refused commit.
        answer(display, "stdCommitFailed", null, "Close");
        assertEquals("second", message[0].getText());

        Files.delete(hook);
        choose(display, menu(bar, "Local"), "Commit");
        // Success is two things at once: HEAD's subject is "second" and the message field has been
        // emptied.
        until(display, () -> git(repo, "log", "-1", "--format=%s").equals("second") && message[0].getText().isEmpty());
        // The only remaining status entry is the untracked b.txt, so the commit took the index
        // alone.
        assertEquals("?? b.txt", git(repo, "status", "--porcelain"));
    }
}
