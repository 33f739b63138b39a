package norterex;

import static norterex.GitFixture.git;
import static norterex.MainMenuBuilderTest.item;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Remote menu in the running window against a bare repository over file://: Push sends a commit, Synchronize
 * pulls another clone's commit and pushes the merge, Fetch brings a remote commit, and a push the remote refuses shows
 * its message; remotes are added, pushed to, fetched from, renamed, changed, copied and deleted. git's state checked after each.
 */
class RemoteActionsTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void commitsMoveBothWaysAndARefusedPushShowsWhy() throws Exception {
        final Path bare = temp.resolve("origin.git");
        git(temp, "init", "-q", "--bare", "-b", "main", bare.toString());
        final Path work = clone(bare, "work");
        final Path other = clone(bare, "other");
        GitFixture.commit(work, "first", "a.txt", "one\n");
        display = MainMenuBuilderTest.startMainWindow(temp, work);
        final Menu remote = menu(mainShell(display).getMenuBar(), "Remote");

        // Push: the branch tracks no remote branch yet, it is pushed under its name and tracks it from then on
        choose(remote, "Push");
        until(() -> git(bare, "rev-parse", "main").equals(git(work, "rev-parse", "HEAD")));
        assertEquals("origin", git(work, "config", "branch.main.remote"));

        // Fetch: another clone's commit arrives as origin/main, the local branch stays
        git(other, "pull", "-q");
        GitFixture.commit(other, "second", "b.txt", "two\n");
        git(other, "push", "-q", "origin", "main");
        choose(remote, "Fetch...");
        until(() -> git(work, "rev-parse", "origin/main").equals(git(other, "rev-parse", "HEAD")));
        assertEquals("first", git(work, "log", "-1", "--format=%s"));
        assertEquals("Fetched branch origin/main", closeMessage());

        // Synchronize: pulls that commit into a local one, then pushes the merge
        GitFixture.commit(work, "third", "c.txt", "three\n");
        choose(remote, "Synchronize");
        until(() -> git(bare, "rev-parse", "main").equals(git(work, "rev-parse", "HEAD")));
        assertEquals("0", git(work, "rev-list", "--count", "HEAD..origin/main"));
        assertTrue(git(work, "log", "--format=%s").contains("second"));
        closeMessage();

        // a push the remote refuses (it has a commit the local branch lacks) shows git's message
        git(other, "pull", "-q");
        GitFixture.commit(other, "fourth", "d.txt", "four\n");
        git(other, "push", "-q", "origin", "main");
        GitFixture.commit(work, "fifth", "e.txt", "five\n");
        choose(remote, "Push");
        final Shell error = dialog("sgTaskFailed");
        assertTrue(texts(error).contains("[rejected]"), texts(error));
        // the Output window the failure opens lists the commands run, the fetch's too
        final Shell output = LocalActionsTest.dialog(display, "std.output.standard");
        MainMenuBuilderTest.waitFor(display, () -> texts(output).startsWith("git push"));
        final StyledText log = LocalActionsTest.find(output, StyledText.class, texts(output).lines().findFirst().orElseThrow());
        MainMenuBuilderTest.waitFor(display, () -> log.getText().contains("> git fetch --progress origin"));
        assertEquals(git(other, "rev-parse", "HEAD"), git(bare, "rev-parse", "main"));
    }

    @Test
    void remotesAreAddedPushedToFetchedRenamedChangedCopiedAndDeleted() throws Exception {
        final Path work = GitFixture.init(temp, "work");
        GitFixture.commit(work, "first", "a.txt", "one\n");
        final Path bare = temp.resolve("shared.git");
        git(temp, "init", "-q", "--bare", bare.toString());
        display = MainMenuBuilderTest.startMainWindow(temp, work);
        final Menu remote = menu(mainShell(display).getMenuBar(), "Remote");

        choose(remote, "Add Remote...");
        answer(display, "stdRemoteAddUrl", bare.toUri().toString(), "Continue");
        answer(display, "stdRemoteAddName", "upstream", "Add");
        until(() -> git(work, "config", "remote.upstream.url").equals(bare.toUri().toString()));

        // Push To the remote's branch typed; Fetch All brings a branch pushed there from elsewhere
        choose(remote, "Push To...");
        answer(display, "stdPushTo", "upstream/published", "Push");
        until(() -> git(bare, "rev-parse", "published").equals(git(work, "rev-parse", "HEAD")));
        git(work, "push", "-q", bare.toString(), "HEAD:refs/heads/other");
        choose(remote, "Fetch All");
        until(() -> git(work, "rev-parse", "upstream/other").equals(git(work, "rev-parse", "HEAD")));
        closeMessage();

        choose(remote, "Rename Remote...");
        answer(display, "stdRemoteRename", "shared", "Rename");
        until(() -> git(work, "remote").equals("shared"));

        choose(remote, "Remote Properties...");
        answer(display, "stdRemoteProperties", bare.toString(), "Save");
        until(() -> git(work, "config", "remote.shared.url").equals(bare.toString()));

        until(() -> {
            choose(remote, "Copy URL");
            return bare.toString().equals(new org.eclipse.swt.dnd.Clipboard(display).getContents(org.eclipse.swt.dnd.TextTransfer.getInstance()));
        });

        choose(remote, "Delete Remote...");
        answer(display, "stdRemoteDelete", null, "Delete");
        until(() -> git(work, "remote").isEmpty());
    }

    private Path clone(Path bare, String name) throws Exception {
        final Path clone = temp.resolve(name);
        git(temp, "clone", "-q", bare.toUri().toString(), clone.toString());
        git(clone, "config", "user.name", "Tester");
        git(clone, "config", "user.email", "tester@example.com");
        git(clone, "symbolic-ref", "HEAD", "refs/heads/main");
        return clone;
    }

    private void choose(Menu menu, String text) {
        choose(display, menu, text);
    }

    // chooses the menu's item once it is enabled (RepositoryCreationActionsTest uses these helpers too)
    static void choose(Display display, Menu menu, String text) {
        final MenuItem item = item(menu, text);
        MainMenuBuilderTest.waitFor(display, () -> {
            menu.notifyListeners(SWT.Show, new Event());
            return item.getEnabled();
        });
        item.notifyListeners(SWT.Selection, new Event());
    }

    // types the text into the dialog's field (if any) and presses the button (RepositoryCreationActionsTest too)
    static void answer(Display display, String key, String text, String button) {
        final Shell shell = dialog(display, key);
        if (text != null) {
            find(shell, org.eclipse.swt.widgets.Text.class, null).setText(text);
        }
        find(shell, Button.class, button).notifyListeners(SWT.Selection, new Event());
    }

    // the first control of the type (a button with the text)
    private static <T extends Control> T find(Control control, Class<T> type, String text) {
        if (type.isInstance(control) && (text == null || ((Button) control).getText().replace("&", "").equals(text))) {
            return type.cast(control);
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                final T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // the message of the task's result, and closes it
    private String closeMessage() {
        final Shell message = dialog("stdTaskResult3");
        final String text = texts(message).strip();
        message.close();
        return text.substring(text.lastIndexOf('\n') + 1);
    }

    private Shell dialog(String key) {
        return dialog(display, key);
    }

    // the open dialog of that key, once there is one
    static Shell dialog(Display display, String key) {
        final Shell[] found = new Shell[1];
        MainMenuBuilderTest.waitFor(display, () -> {
            for (Shell shell : display.getShells()) {
                if (!shell.isDisposed() && key.equals(shell.getData("norterex.dialogKey"))) {
                    found[0] = shell;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    // the texts of the labels and fields in the control
    static String texts(Control control) {
        final StringBuilder text = new StringBuilder();
        if (control instanceof Label label) {
            text.append(label.getText()).append('\n');
        } else if (control instanceof org.eclipse.swt.widgets.Text field) {
            text.append(field.getText()).append('\n');
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                text.append(texts(child));
            }
        }
        return text.toString();
    }

    private void until(Callable<Boolean> condition) {
        until(display, condition);
    }

    // waits until the condition holds (a git command failing counts as not yet)
    static void until(Display display, Callable<Boolean> condition) {
        MainMenuBuilderTest.waitFor(display, () -> {
            try {
                return condition.call();
            } catch (Exception | AssertionError e) {
                return false;
            }
        });
    }
}
