/*
 * Commits a ten-line a.txt, then changes its second and ninth lines in the working tree, opens the
 * local files list and selects a.txt. The changes view is found by its text containing "NINE". F6
 * KeyDown events go to the files table, not to the view, and the test reads the line under the
 * view's caret. After two F6 presses the caret sits on the nine line, and Shift+F6 brings it back
 * to the two line.
 */
package norterex;

import static norterex.MainMenuBuilderTest.mainShell;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tab's shared details actions: F6 / Shift+F6 in the working-tree files list step through the changes pane's changes. */
class DetailsChangeStepsTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void f6InTheFilesListMovesTheChangesPaneToTheNextChange() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        GitFixture.commit(repo, "lines", "a.txt", "one\ntwo\nthree\nfour\nfive\nsix\nseven\neight\nnine\nten\n");
        // Upper case makes the working-tree side findable by "NINE" and distinct from the
        // committed lines.
        Files.writeString(repo.resolve("a.txt"), "one\nTWO\nthree\nfour\nfive\nsix\nseven\neight\nNINE\nten\n");
        display = MainMenuBuilderTest.startMainWindow(temp, repo);
        final Table files = LocalActionsTest.showLocalFiles(display, mainShell(display).getMenuBar(), "a.txt");
        LocalActionsTest.select(files, "a.txt");
        final StyledText[] changes = new StyledText[1];
        // The assignment inside the condition keeps the view that the wait found.
        MainMenuBuilderTest.waitFor(display, () -> (changes[0] = changes(mainShell(display))) != null);

        // the keys pressed in the list move the pane's caret from change to change (the last one stays)
        press(files, 0);
        press(files, 0);
        assertEquals("nine", caretLine(changes[0]));
        press(files, SWT.SHIFT);
        assertEquals("two", caretLine(changes[0]));
    }

    private static void press(Table files, int modifiers) {
        final Event event = new Event();
        event.keyCode = SWT.F6;
        // A stateMask of 0 sends plain F6, and SWT.SHIFT sends Shift+F6.
        event.stateMask = modifiers;
        files.notifyListeners(SWT.KeyDown, event);
    }

    private static String caretLine(StyledText text) {
        // Lower-cased so the same line compares equal whether the caret sits on its old or its new
        // text.
        return text.getLine(text.getLineAtOffset(text.getCaretOffset())).toLowerCase();
    }

    // the visible changes view showing a.txt's changes
    private static StyledText changes(Control control) {
        if (control instanceof StyledText text && text.isVisible() && text.getText().contains("NINE")) {
            return text;
        }
        // Only visible composites are searched, so hidden views are skipped, and the first match
        // in depth-first order is returned.
        if (control instanceof Composite composite && control.isVisible()) {
            for (Control child : composite.getChildren()) {
                final StyledText found = changes(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
