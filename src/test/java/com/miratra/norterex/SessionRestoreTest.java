/*
 * Runs the program twice on one config directory. The first run, with restore on, collects two
 * repository tabs and is then closed. After one repository loses its .git, a run given no path
 * must show only the other. A single failure reference is shared by both UI threads and checked by
 * every wait and close.
 */
package com.miratra.norterex;

import static com.miratra.norterex.NorteRexMainTest.gitInit;
import static com.miratra.norterex.NorteRexMainTest.tabTexts;
import static com.miratra.norterex.NorteRexMainTest.which;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The session restore: a start without a path reopens the repositories the main window showed when it was closed. */
class SessionRestoreTest {
    @TempDir
    Path temp;

    private final AtomicReference<Throwable> failure = new AtomicReference<>();

    @Test
    void startWithoutPathReopensLastSessionsRepositoriesThatStillExist() throws Exception {
        Path alpha = gitInit(temp, "alpha");
        Path beta = gitInit(temp, "beta");
        Path configDir = Files.createDirectories(temp.resolve("config"));
        // Restore is turned on here, unlike NorteRexMainTest, so the closed session is what the
        // second run reopens.
        Files.writeString(configDir.resolve("settings.properties"),
                "git.executable=" + which("git") + "\nstartup.restoreWindows=true\n", StandardCharsets.UTF_8);

        Thread first = start(configDir, alpha.toString());
        waitFor(() -> tabTexts(first).contains("alpha"));
        // a second start hands beta to the running program
        NorteRexMain.run(configDir, beta.toString());
        waitFor(() -> tabTexts(first).equals(List.of("alpha", "beta")));
        close(first);

        // beta is no repository any more
        Files.walk(beta.resolve(".git")).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());

        // A null path leaves the tabs to the restored session; the wait passes only when the list
        // is exactly alpha, with beta dropped.
        Thread second = start(configDir, null);
        waitFor(() -> tabTexts(second).equals(List.of("alpha")));
        close(second);
    }

    private Thread start(Path configDir, String url) throws Exception {
        Thread ui = new Thread(() -> {
            try {
                NorteRexMain.run(configDir, url);
            } catch (Throwable e) {
                failure.set(e);
            }
        }, "NorteRex UI");
        ui.start();
        // Returning only once the port file exists lets the next run in the test find the running
        // program to hand its path to.
        waitFor(() -> Files.exists(configDir.resolve("port")));
        return ui;
    }

    /**
     * Closes every shell on the UI thread, then gives the thread 20 seconds to end; it must be
     * gone and must have left no failure.
     */
    private void close(Thread ui) throws Exception {
        Display display = Display.findDisplay(ui);
        display.syncExec(() -> {
            for (Shell shell : display.getShells()) {
                shell.close();
            }
        });
        ui.join(20_000);
        assertFalse(ui.isAlive());
        assertEquals(null, failure.get());
    }

    private void waitFor(NorteRexMainTest.Condition condition) throws Exception {
        NorteRexMainTest.waitFor(condition, failure);
    }
}
