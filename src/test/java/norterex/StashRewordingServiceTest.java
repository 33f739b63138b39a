package norterex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/**
 * With stash rewording on, the stashes whose subject ends with "@ai" ask for an AI-written message; no AI service is
 * set up, so the tab reports that it can't reword them, each stash once.
 */
class StashRewordingServiceTest {
    @TempDir
    Path temp;

    private Display display;
    private Shell window;
    private AppContext app;

    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        window = new Shell(display);
        window.setLayout(new FillLayout());
        window.setSize(400, 300);
    }

    @AfterEach
    void stopUi() throws InterruptedException {
        if (app != null) {
            app.getExecutor().shutdown();
            assertTrue(app.getExecutor().awaitTermination(30, TimeUnit.SECONDS));
        }
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void stashesEndingWithAiAreReportedAsNotRewordableOnce() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        GitFixture.write(work.resolve("a.txt"), "b\n");
        GitFixture.git(work, "stash", "push", "-m", "half done @ai");
        GitFixture.write(work.resolve("a.txt"), "c\n");
        GitFixture.git(work, "stash", "push", "-m", "keep as is");
        ConversationRef repository = ConversationRef.rootFor(work, FileSystemAccess.create(temp, null), OpenMode2.DEFAULT);
        app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        app.getAiSettings().setStashRewording(true);
        window.open();
        ErrorReporter reporter = Cleanup.getShellTrackers().create(window);
        ExecutionContext context = new ExecutionContext(new RepoService(app, reporter), app, () -> false, reporter);
        StashRewordingService.attach(context);

        context.setRevealTarget(RevealTarget.from(event(repository)));
        String report = closeReport();
        assertTrue(report.contains("half done @ai"), report);
        assertFalse(report.contains("keep as is"), report);

        // the next selection finds a new "@ai" stash: only that one is reported
        GitFixture.write(work.resolve("a.txt"), "d\n");
        GitFixture.git(work, "stash", "push", "-m", "later @ai");
        context.setRevealTarget(RevealTarget.from(event(repository)));
        report = closeReport();
        assertTrue(report.contains("later @ai"), report);
        assertFalse(report.contains("half done @ai"), report);
    }

    /** A selection event of the repository with nothing selected (CommitAnnotatorTest uses these helpers too). */
    static RepoEvent event(ConversationRef repository) {
        HistoryUi graph = new HistoryUi() {
            @Override
            public CommitEntry getSelectedCommit() {
                return null;
            }

            @Override
            public @NotNull List<? extends GraphRow> getSelectedRows() {
                return List.of();
            }

            @Override
            public @NotNull List<? extends GraphRow> getFocusedRows() {
                return List.of();
            }

            @Override
            public BranchSnapshot getBranch() {
                return null;
            }

            @Override
            public RepoModel getModel() {
                return null;
            }
        };
        SelectionUi refs = new SelectionUi() {
            @Override
            public RefItem getSelectedItem() {
                return null;
            }

            @Override
            public @NotNull Set getSelectedItems() {
                return Set.of();
            }
        };
        return new RepoEvent(graph, new FilesSelection(List.of(), false), repository, refs);
    }

    /** Waits for the tab's failure report, returns its text and closes it. */
    private String closeReport() {
        return closeReport(display);
    }

    static String closeReport(Display display) {
        Shell[] dialog = new Shell[1];
        pump(display, () -> (dialog[0] = Arrays.stream(display.getShells())
                .filter(shell -> "sgAiTaskFailed".equals(shell.getData("norterex.dialogKey"))).findFirst().orElse(null)) != null);
        StringBuilder text = new StringBuilder();
        collectLabels(dialog[0], text);
        dialog[0].dispose();
        return text.toString();
    }

    private static void collectLabels(Composite parent, StringBuilder text) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Label label) {
                text.append(label.getText()).append('\n');
            } else if (child instanceof Composite composite) {
                collectLabels(composite, text);
            }
        }
    }

    private static void pump(Display display, BooleanSupplier condition) {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> {
                });
                display.sleep();
            }
        }
    }
}
