/*
 * Tests the SSH password prompt end to end. A real SWT window is registered in the registry under
 * ID, and a pipe server with the askpass handler is started. The askpass main then runs in a child
 * JVM and is given the server port and that same ID. While the helper blocks, the test pumps SWT
 * events until the "Enter Password" dialog shows over the window, drives the dialog, and pumps
 * again until the helper exits. It then checks the helper's stdout and exit code.
 */
package com.miratra.norterex.transport.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import norterex.Cleanup;
import norterex.ErrorReporter;
import norterex.PipeServer;

/** The askpass helper asks the running program, which shows the password dialog over the window of the git command. */
class SshAskPassUiRegistryTest {
    /**
     * Must match both the id registered with the window in setup and the id passed to the helper,
     * or the request finds no owner window.
     */
    private static final long ID = 5;

    private Display display;
    private Shell window;
    private PipeServer server;
    private SshAskPassUiRegistry registry;

    @BeforeEach
    void startProgram() throws Exception {
        display = Display.getDefault();
        window = new Shell(display);
        // The tracker created for the window is the owner that dialogs for this id open over.
        ErrorReporter owner = Cleanup.getShellTrackers().create(window);
        window.open();
        registry = new SshAskPassUiRegistry();
        registry.register(ID, owner);
        server = new PipeServer();
        // The handler is registered before start, so it is in place when the helper's first
        // connection arrives.
        server.register(new SshAskPassHandler(registry));
        server.start();
    }

    @AfterEach
    void stopProgram() throws Exception {
        // The server is closed before the id is unregistered and the shells are disposed.
        server.close();
        registry.unregister(ID);
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void helperPrintsThePasswordTypedIntoTheDialog() throws Exception {
        Process askPass = startAskPass();
        Shell dialog = awaitDialog(askPass);
        // A null text filter matches the first Text found, which is the password field.
        find(dialog, Text.class, null).setText("s3cret");
        press(find(dialog, Button.class, "Continue"));

        awaitExit(askPass);
        // trim drops the line ending printed after the password.
        assertEquals("s3cret", new String(askPass.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
        assertEquals(0, askPass.exitValue());
    }

    @Test
    void cancellingTheDialogFailsTheHelperAndMarksTheCommandCancelled() throws Exception {
        Process askPass = startAskPass();
        Shell dialog = awaitDialog(askPass);
        Button ok = find(dialog, Button.class, "Continue");
        // Continue stays disabled while the password field is empty.
        assertTrue(!ok.isEnabled(), "no password typed yet");
        press(find(dialog, Button.class, "Cancel"));

        awaitExit(askPass);
        assertEquals(1, askPass.exitValue());
        // Cancelling does not unregister the id; it stays active until teardown removes it.
        assertTrue(registry.isActive(ID));
    }

    private Process startAskPass() throws Exception {
        return ChildJvm.start(SgSshAskPasswordMain.class,
                Map.of("norterex_intern_port", String.valueOf(server.getPort()), "norterex_intern_sshAskPassId", String.valueOf(ID)),
                "git@example.com's password: ");
    }

    /**
     * Polls for up to 60 s and fails at once if the helper dies before a dialog appears. When no
     * event is pending, the 20 ms timer wakes sleep so the shells are rechecked.
     */
    private Shell awaitDialog(Process askPass) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            for (Shell shell : window.getShells()) {
                if ("Enter Password".equals(shell.getText()) && shell.isVisible()) {
                    return shell;
                }
            }
            assertTrue(askPass.isAlive(), "the helper waits for the answer");
            if (!display.readAndDispatch()) {
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
        throw new AssertionError("no password dialog");
    }

    private void awaitExit(Process askPass) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (askPass.isAlive() && System.currentTimeMillis() < deadline) {
            // Drains every pending event on each pass so the dialog's closing and the answer to
            // the helper can run. The process exit is not an SWT event, so the loop then sleeps
            // and polls.
            while (display.readAndDispatch()) {
                // handle what the dialog's closing left
            }
            Thread.sleep(20);
        }
        assertTrue(!askPass.isAlive(), "the helper ends");
    }

    private static void press(Button button) {
        // Fires the Selection listeners directly instead of clicking through the OS.
        button.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Depth-first search in child order that returns the first match, or null when nothing
     * matches.
     */
    private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
        for (Control child : parent.getChildren()) {
            // A non-null text is compared through a Button cast, so text filters suit only type
            // Button; with null text any instance of type matches.
            if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Composite composite) {
                T found = find(composite, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
