/*
 * Builds a CloneTask tab inside an open shell and checks its control. The control is a composite
 * whose first child is the status label and whose second is the progress bar. Before starting, the
 * label names target and source and the bar is hidden. The clone is then started on another thread
 * while the test thread keeps dispatching UI events in await() until the bar becomes visible.
 * Finally the task is disposed.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** While a repository is cloned into a tab, the tab shows where to and from, and a running progress bar once the clone has started. */
class CloneTaskTest {
    private Display display;
    private Shell window;

    /**
     * Each test gets its own open shell on the default display. The shell is the parent the clone
     * tab builds its control in.
     */
    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        window = new Shell(display);
        window.open();
    }

    /**
     * Cleanup.runAll runs first, while the display still exists, and only then is the display
     * disposed.
     */
    @AfterEach
    void stopUi() {
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void theCloningTabShowsTheCloneAndItsProgress() {
        Path target = Path.of("/work/clones/project");
        PathChange tab = new PathChange(target, target);
        tab.setWebUrl(RepoUrl.parse("https://example.com/team/project.git"));
        CloneTask clone = new CloneTask(tab, window, Executors.newSingleThreadExecutor(), new DisposableTargetImpl(display));

        // Before start() is called, the label reads "Preparing to clone into <target> from <url>".
        assertEquals("Preparing to clone into " + target + " from https://example.com/team/project.git", label(clone).getText());
        assertFalse(bar(clone).getVisible());

        // the clone is started off the UI thread
        Thread.ofPlatform().start(() -> clone.start(ProgressSink.NONE));
        // The test thread must keep reading the event queue here. Updates posted to the display by
        // the other thread only reach the widgets when the UI thread dispatches them.
        await(() -> bar(clone).getVisible());
        assertEquals("Cloning into " + target + " from https://example.com/team/project.git ...", label(clone).getText());

        // Disposing the task must also dispose its control.
        clone.dispose();
        assertTrue(clone.getControl().isDisposed());
    }

    private static Label label(CloneTask clone) {
        return (Label) child(clone, 0);
    }

    private static ProgressBar bar(CloneTask clone) {
        return (ProgressBar) child(clone, 1);
    }

    /**
     * Children are looked up by position: index 0 is the label and index 1 is the progress bar.
     */
    private static Control child(CloneTask clone, int index) {
        return ((Composite) clone.getControl()).getChildren()[index];
    }

    /**
     * Waits on the UI thread for the condition, for up to 10 000 ms. Pending events are dispatched
     * each round. When none are pending, an empty 50 ms timer is queued so that sleep() wakes and
     * the condition is checked again.
     */
    private void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not shown");
            }
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> {
                });
                display.sleep();
            }
        }
    }
}
