package com.miratra.norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norterex.IpcUtils;
import norterex.TabFolder2;
import norterex.TabItem;

/** The start: the main window opens on the repository given, and a second start hands its path to the running one. */
class NorteRexMainTest {
    @TempDir
    Path temp;

    @Test
    void startOpensRepositoryTabsAndTakesOverLaterStarts() throws Exception {
        Path alpha = gitInit("alpha");
        Path beta = gitInit("beta");
        Path plain = Files.createDirectories(temp.resolve("plain"));
        Path configDir = Files.createDirectories(temp.resolve("config"));
        // a configured git executable and no windows to restore, so that no start-up question waits for an answer
        Files.writeString(configDir.resolve("settings.properties"),
                "git.executable=" + which("git") + "\nstartup.restoreWindows=false\n", StandardCharsets.UTF_8);

        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread ui = new Thread(() -> {
            try {
                NorteRexMain.run(configDir, alpha.toString());
            } catch (Throwable e) {
                failure.set(e);
            }
        }, "NorteRex UI");
        ui.start();

        Path portFile = configDir.resolve("port");
        waitFor(() -> Files.exists(portFile) && tabTexts(ui).contains("alpha"), failure);

        int port = Integer.parseInt(Files.readString(portFile, StandardCharsets.UTF_8).trim());
        assertEquals(List.of("ok"), IpcUtils.sendRequest(port, "ping", 1, new String[0]));

        // a second start with another repository: it hands the path over and ends, the running program opens a tab
        NorteRexMain.run(configDir, beta.toString());
        waitFor(() -> tabTexts(ui).equals(List.of("alpha", "beta")), failure);

        // a folder that is no repository gets no tab
        NorteRexMain.run(configDir, plain.toString());
        assertEquals(List.of("alpha", "beta"), tabTexts(ui));

        Display display = Display.findDisplay(ui);
        display.syncExec(() -> {
            for (Shell shell : display.getShells()) {
                shell.close();
            }
        });
        ui.join(20_000);
        assertFalse(ui.isAlive());
        assertEquals(null, failure.get());
        assertFalse(Files.exists(portFile));
    }

    private Path gitInit(String name) throws Exception {
        return gitInit(temp, name);
    }

    /** A new empty repository {@code name} in {@code parent} (SessionRestoreTest uses these helpers too). */
    static Path gitInit(Path parent, String name) throws Exception {
        Path dir = Files.createDirectories(parent.resolve(name));
        Process process = new ProcessBuilder("git", "init", "-q", dir.toString()).inheritIO().start();
        assertEquals(0, process.waitFor());
        return dir;
    }

    static String which(String program) {
        for (String dir : System.getenv("PATH").split(java.io.File.pathSeparator)) {
            Path file = Path.of(dir, program);
            if (Files.isExecutable(file)) {
                return file.toString();
            }
        }
        throw new IllegalStateException(program + " not found");
    }

    /** The labels of the repository tabs of the open windows, in order. */
    static List<String> tabTexts(Thread ui) {
        Display display = Display.findDisplay(ui);
        List<String> texts = new ArrayList<>();
        if (display == null || display.isDisposed()) {
            return texts;
        }
        display.syncExec(() -> {
            for (Shell shell : display.getShells()) {
                collectTabs(shell, texts);
            }
        });
        return texts;
    }

    private static void collectTabs(Control control, List<String> texts) {
        if (control instanceof TabFolder2 folder) {
            for (TabItem item : folder.getItems()) {
                texts.add(item.getText());
            }
        } else if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                collectTabs(child, texts);
            }
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, AtomicReference<Throwable> failure) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.holds()) {
            assertEquals(null, failure.get());
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }
}
