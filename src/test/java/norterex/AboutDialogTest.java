/*
 * Tests the About command. An AsyncDiffLauncher built over a real window with an empty LicenseInfo
 * opens the About dialog through the window's tracker. The tests check its title, parent, labels
 * and the 64-pixel icon. Pressing the version link must open an Update Log that shows an event
 * logged beforehand, and the Close buttons must dispose both shells. A second test checks that
 * repeated starts keep a single About shell. Setup points the updater folder at a temp dir,
 * installs a theme and initialises ProductInfo; teardown undoes these.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.ThemeKeys;

/** The About command: the launcher opens the About dialog over the window; its version link shows the update log. */
class AboutDialogTest {
    /**
     * Serves as the updater's folder, so the update log is written and read here.
     */
    @TempDir
    Path updates;

    private Display display;
    private ExecutorService executor;
    private Shell window;
    private ErrorReporter owner;

    @BeforeEach
    void startUi() {
        // the updater's folder: Bootloader.getUpdatesDir takes it from this property
        System.setProperty("smartboot.sourceDirectory", updates.toString());
        // A single-thread executor is handed to the launcher for background work; teardown stops
        // it with shutdownNow.
        executor = Executors.newSingleThreadExecutor();
        display = Display.getDefault();
        // The theme is installed before any dialog is built.
        new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
        final ProductInfo2 product = ProductInfo2.getInstance();
        // ProductInfo is static, so the null check keeps a later test in the same JVM from
        // initialising it again.
        if (ProductInfo.getAppName() == null) {
            // as NorteRexMain starts the program; once a run
            ProductInfo.init("NorteRex", product.getFullVersionName(), "https://www.vendor.example/",
                    String.valueOf(product.getBuildNumber()), "support@vendor.example");
        }
        window = new Shell(display);
        owner = Cleanup.getShellTrackers().create(window);
        window.open();
    }

    @AfterEach
    void stopUi() {
        executor.shutdownNow();
        Cleanup.runAll();
        display.dispose();
        // Cleared so later tests do not see the deleted temp folder.
        System.clearProperty("smartboot.sourceDirectory");
    }

    @Test
    void aboutShowsProductAndUnlicensedAndItsVersionLinkShowsTheUpdateLog() {
        // The entry goes into the updates folder; the Update Log opened later must show it.
        UpdateLog.logEvent("local update cache damaged", updates, null);
        final AsyncDiffLauncher launcher = new AsyncDiffLauncher(true, new LaunchOptions(window), new LicenseInfo(null, null), null, executor);

        launcher.start(owner);
        // Runs the queued UI work so the About shell exists before it is looked up.
        flush();

        final Shell about = owner.getActiveChildShell();
        assertNotNull(about);
        assertEquals("About NorteRex", about.getText());
        assertEquals(window, about.getParent());
        final List<String> texts = new ArrayList<>();
        final List<Image> images = new ArrayList<>();
        collect(about, texts, images);
        assertTrue(texts.contains("NorteRex"), texts.toString());
        assertTrue(texts.contains("License: Unlicensed"), texts.toString());
        // Expects both a "License: Unlicensed" label and a separate "Unlicensed" label.
        assertTrue(texts.contains("Unlicensed"), texts.toString());
        // The first label image found depth-first is expected to be 64 pixels wide.
        assertEquals(64, images.get(0).getBounds().width);

        final Link version = link(about);
        // The full version name is wrapped in <a> tags, which makes it the Link's clickable part.
        assertEquals("<a>" + ProductInfo2.getInstance().getFullVersionName() + "</a>", version.getText());
        version.notifyListeners(SWT.Selection, new Event());
        // Polls for up to 10 s rather than relying on a single flush.
        final Shell log = waitForShell("Update Log");
        final List<String> logTexts = new ArrayList<>();
        collect(log, logTexts, new ArrayList<>());
        // The leading space in the match expects text before the event message on its log line.
        assertTrue(logTexts.stream().anyMatch(t -> t.contains(" local update cache damaged")), logTexts.toString());

        // The log is closed before the About dialog.
        button(log, DisplayHelper.getCloseText()).notifyListeners(SWT.Selection, new Event());
        button(about, DisplayHelper.getCloseText()).notifyListeners(SWT.Selection, new Event());
        flush();
        assertTrue(log.isDisposed());
        assertTrue(about.isDisposed());
    }

    @Test
    void aSecondAboutWhileOneIsOpenBringsTheOpenOneForward() {
        final AsyncDiffLauncher launcher = new AsyncDiffLauncher(true, new LaunchOptions(window), new LicenseInfo(null, null), null, executor);

        launcher.start(owner);
        // Both starts are issued before any event is dispatched, yet only one shell may result.
        launcher.start(owner);
        flush();

        // getShells counts only the window's child shells.
        assertEquals(1, window.getShells().length);
        button(window.getShells()[0], DisplayHelper.getCloseText()).notifyListeners(SWT.Selection, new Event());
        flush();
        // After the first dialog is closed, a new start opens a fresh one, so the count is 1
        // again.
        launcher.start(owner);
        flush();
        assertEquals(1, window.getShells().length);
    }

    private Shell waitForShell(String title) {
        final long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (Shell shell : window.getShells()) {
                if (title.equals(shell.getText()) && !shell.isDisposed()) {
                    return shell;
                }
            }
            if (!display.readAndDispatch()) {
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
        throw new AssertionError("no window " + title);
    }

    /**
     * Returns as soon as the queue is empty; it does not wait for work still running on the
     * executor.
     */
    private void flush() {
        while (display.readAndDispatch()) {
            // run what is pending
        }
    }

    /**
     * Collects Label texts and images depth-first; a Link is not a Label, so the version link adds
     * nothing.
     */
    private static void collect(Composite parent, List<String> texts, List<Image> images) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Label label) {
                texts.add(label.getText());
                if (label.getImage() != null) {
                    images.add(label.getImage());
                }
            }
            if (child instanceof Composite composite) {
                collect(composite, texts, images);
            }
        }
    }

    /**
     * Returns the first Link found depth-first, or null.
     */
    private static Link link(Composite parent) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Link link) {
                return link;
            }
            if (child instanceof Composite composite) {
                final Link found = link(composite);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first Button with exactly that text, searched depth-first, or null.
     */
    private static Button button(Composite parent, String text) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Button button && text.equals(button.getText())) {
                return button;
            }
            if (child instanceof Composite composite) {
                final Button found = button(composite, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
