package com.miratra.norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norterex.TabFolder2;
import norterex.TabItem;

/** The session restore: a start without a path reopens the repositories the main window showed when it was closed. */
class SessionRestoreTest {
    @TempDir
    Path temp;

    @Test
    void startWithoutPathReopensLastSessionsRepositories() throws Exception {
        Path alpha = gitInit("alpha");
        Path configDir = Files.createDirectories(temp.resolve("config"));
        Files.writeString(configDir.resolve("settings.properties"),
                "git.executable=" + which("git") + "\nstartup.restoreWindows=true\n", StandardCharsets.UTF_8);

        Thread first = start(configDir, alpha.toString());
        waitFor(() -> tabTexts(first).contains("alpha"));
        close(first);

        Thread second = start(configDir, null);
        waitFor(() -> tabTexts(second).equals(List.of("alpha")));
        close(second);
    }

    @Test
    void repositoryThatIsGoneIsNotReopened() throws Exception {
        Path alpha = gitInit("alpha");
        Path beta = gitInit("beta");
        Path configDir = Files.createDirectories(temp.resolve("config"));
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

        Thread second = start(configDir, null);
        waitFor(() -> tabTexts(second).equals(List.of("alpha")));
        close(second);
    }

    private final AtomicReference<Throwable> failure = new AtomicReference<>();

    private Thread start(Path configDir, String url) throws Exception {
        Thread ui = new Thread(() -> {
            try {
                NorteRexMain.run(configDir, url);
            } catch (Throwable e) {
                failure.set(e);
            }
        }, "NorteRex UI");
        ui.start();
        waitFor(() -> Files.exists(configDir.resolve("port")));
        return ui;
    }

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

    private Path gitInit(String name) throws Exception {
        Path dir = Files.createDirectories(temp.resolve(name));
        Process process = new ProcessBuilder("git", "init", "-q", dir.toString()).inheritIO().start();
        assertEquals(0, process.waitFor());
        return dir;
    }

    private static String which(String program) {
        for (String dir : System.getenv("PATH").split(java.io.File.pathSeparator)) {
            Path file = Path.of(dir, program);
            if (Files.isExecutable(file)) {
                return file.toString();
            }
        }
        throw new IllegalStateException(program + " not found");
    }

    /** The labels of the repository tabs of the open windows, in order. */
    private static List<String> tabTexts(Thread ui) {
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

    private interface Condition {
        boolean holds() throws Exception;
    }

    private void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.holds()) {
            assertEquals(null, failure.get());
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }
}
