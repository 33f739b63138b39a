/*
 * Starts the main window, throws an exception from work queued for the UI thread, and checks the
 * Error dialog that follows. The dialog shows the exception's trace, its Ignore box starts ticked
 * and alone enables Continue, closing it while unticked leaves it open, and ticking Ignore again
 * and pressing Continue disposes it.
 */
package norterex;

import static norterex.LocalActionsTest.dialog;
import static norterex.LocalActionsTest.find;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An exception in the running window's UI work shows the internal error dialog, which goes on only with Ignore ticked. */
class InternalErrorDialogTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        // Stops the window even when the dialog is still open after a failed assertion.
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void uncaughtExceptionShowsItsTraceAndContinueNeedsIgnoreTicked() throws Exception {
        display = MainMenuBuilderTest.startMainWindow(temp, LocalActionsTest.repository(temp));
        // The exception is thrown in work run on the UI thread, where the window's handler opens
        // the dialog.
        Cleanup.asyncExec(() -> {
            throw new IllegalStateException("broken state");
        });

        final Shell error = dialog(display, "Error");
        assertTrue(find(error, Text.class).getText().startsWith("java.lang.IllegalStateException: broken state"));
        final Button ignore = find(error, Button.class, "Ignore (Dangerous)");
        final Button next = find(error, Button.class, "Continue");
        // Ignore starts ticked, so Continue starts enabled.
        assertTrue(ignore.getSelection() && next.isEnabled());
        ignore.setSelection(false);
        // The event follows setSelection, since notifying alone does not change the box.
        ignore.notifyListeners(SWT.Selection, new Event());
        assertFalse(next.isEnabled());
        error.close();
        // Closing the dialog does nothing while Ignore is unticked.
        assertFalse(error.isDisposed());

        ignore.setSelection(true);
        ignore.notifyListeners(SWT.Selection, new Event());
        next.notifyListeners(SWT.Selection, new Event());
        // Continue with Ignore ticked disposes the dialog.
        assertTrue(error.isDisposed());
    }
}
