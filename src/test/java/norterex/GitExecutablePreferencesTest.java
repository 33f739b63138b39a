/*
 * Drives the Preferences dialog the way "Configure Git" opens it, at the Git executable page. It
 * then checks that an executable typed there ends up in memory and in the settings file. The app
 * context reads and writes a settings file in the temp folder. The test finds the dialog as a
 * visible child shell of the window and locates the page's text entry by its label. It presses OK
 * and pumps events until the dialog is disposed, and then checks that the close callback ran once.
 * Helper methods search the widget tree depth-first.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.ThemeKeys;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/** "Configure Git" opens the Preferences at the Git executable; the executable chosen there is stored in the settings file. */
class GitExecutablePreferencesTest {
    @TempDir
    Path temp;

    private Display display;
    private Shell window;

    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
        window = new Shell(display);
        window.setLayout(new FillLayout());
        window.setSize(400, 300);
        window.open();
    }

    @AfterEach
    void stopUi() {
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void theGitExecutablePageStoresTheChosenExecutable() throws Exception {
        final Path settingsFile = temp.resolve("settings.properties");
        final AppContext app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(settingsFile)), new RepoMap(), new WindowGroups(List.of(), List.of())));
        // The test needs a real git on the PATH, since that path is what gets typed into the
        // dialog.
        final Path git = app.getHostEnvironment().findExecutable("git");
        assertNotNull(git, "git on the PATH");
        // With a fresh settings file, no executable is stored yet.
        assertNull(app.getState().getSettings().getGitSettings().getExecutable());
        final List<String> closed = new ArrayList<>();
        final PreferencesOpener opener = app.getPreferencesOpener();
        // The list records each close, so the check below proves the callback ran exactly once.
        opener.setOnClose(() -> closed.add("closed"));

        opener.openForOrigin(PreferencesOrigin.EXECUTABLE, Cleanup.getShellTrackers().create(window));

        // await either returns true or throws, so the conditional always calls findDialog a second
        // time to get the shell.
        final Shell dialog = await(() -> findDialog() != null) ? findDialog() : null;
        assertNotNull(dialog);
        assertEquals("Preferences", dialog.getText());
        // it opens at the Git executable page
        assertEquals(ExecutablesPanel.TITLE, find(dialog, Tree.class).getSelection()[0].getText());
        final Text field = findVisibleText(dialog);
        // The entry is empty because no executable has been stored yet.
        assertEquals("", field.getText());

        field.setText(git.toString());
        press(dialog, "OK");

        // the entered git is checked in the background before the dialog stores it and closes
        await(dialog::isDisposed);
        // The close callback fired once, after the background check finished.
        assertEquals(List.of("closed"), closed);
        assertEquals(git, app.getState().getSettings().getGitSettings().getExecutable());
        // A new AppSettings reading the same file shows the value was written to disk, not only
        // held in memory.
        assertEquals(git, new AppSettings(new UserConfigStore(settingsFile)).getGitSettings().getExecutable());
        assertEquals(true, Files.readString(settingsFile).contains("git.executable="));
    }

    private Shell findDialog() {
        // Returns the first child shell of the window that is visible and not disposed, or null
        // when none is open yet.
        for (Shell shell : window.getShells()) {
            if (!shell.isDisposed() && shell.isVisible()) {
                return shell;
            }
        }
        return null;
    }

    private boolean await(BooleanSupplier condition) {
        // Pumps events for up to 20 seconds. The return value of true exists only so the caller
        // can use the call inside an expression.
        final long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> {
                });
                display.sleep();
            }
        }
        return true;
    }

    private static void press(Composite parent, String text) {
        for (Button button : findAll(parent, Button.class)) {
            // Mnemonic ampersands are removed before comparing, so "&OK" matches "OK". Only
            // visible buttons count, because buttons on hidden pages are still in the widget tree.
            if (text.equals(button.getText().replace("&", "")) && button.isVisible()) {
                button.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    // the entry of the page shown, the one whose label names the Git executable
    private static Text findVisibleText(Composite parent) {
        // Hidden preference pages keep their TextField controls, so only a visible field whose own
        // label reads "Git executable:" is accepted.
        for (TextField field : findAll(parent, TextField.class)) {
            if (field.isVisible()) {
                for (Control child : field.getChildren()) {
                    if (child instanceof Label label && label.getText().replace("&", "").equals("Git executable:")) {
                        return find(field, Text.class);
                    }
                }
            }
        }
        throw new AssertionError("no Git executable entry");
    }

    private static <T extends Control> T find(Composite parent, Class<T> type) {
        // getFirst throws NoSuchElementException when the parent has no control of that type.
        return findAll(parent, type).getFirst();
    }

    private static <T extends Control> List<T> findAll(Composite parent, Class<T> type) {
        // Collects matches in depth-first order, each child before its descendants. The parent
        // itself is never included.
        final List<T> found = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite composite) {
                found.addAll(findAll(composite, type));
            }
        }
        return found;
    }
}
