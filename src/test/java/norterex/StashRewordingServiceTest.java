package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * The stashes whose subject ends with "@ai" get a message from the LLM of the repository's AI configuration: the
 * reworder posts the stash diff to its chat/completions endpoint with the user's API key and writes the answer in place
 * of "@ai". Without an API key it shows its message and writes nothing.
 */
class StashRewordingServiceTest {
    @TempDir
    Path temp;

    private Display display;
    private Shell window;
    private AppContext app;
    private Process llm;

    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        window = new Shell(display);
        window.setLayout(new FillLayout());
        window.setSize(400, 300);
    }

    @AfterEach
    void stopUi() throws InterruptedException {
        if (llm != null) {
            llm.destroy();
        }
        if (app != null) {
            app.getExecutor().shutdown();
            assertTrue(app.getExecutor().awaitTermination(30, TimeUnit.SECONDS));
        }
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void stashEndingWithAiGetsTheLlmsMessage() throws Exception {
        Path work = stashes();
        ExecutionContext context = start(work, "key-1");
        context.setRevealTarget(RevealTarget.from(event(repository(work))));
        List<String> reworded = List.of("On main: keep as is", "On main: half done Change a.txt");
        // the list is rewritten stash by stash (git may refuse to list it meanwhile): it is read until it is the reworded one
        pump(display, () -> {
            try {
                return reworded.equals(stashList(work));
            } catch (IllegalStateException | AssertionError e) {
                return false;
            }
        });
    }

    @Test
    void withoutApiKeyTheReworderShowsItsMessageAndWritesNothing() throws Exception {
        Path work = stashes();
        ExecutionContext context = start(work, null);
        context.setRevealTarget(RevealTarget.from(event(repository(work))));
        String report = closeReport();
        assertTrue(report.contains("no API key is set for the LLM 'Local'"), report);
        assertEquals(List.of("On main: keep as is", "On main: half done @ai"), stashList(work));
    }

    private Path stashes() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        GitFixture.write(work.resolve("a.txt"), "b\n");
        GitFixture.git(work, "stash", "push", "-m", "half done @ai");
        GitFixture.write(work.resolve("a.txt"), "c\n");
        GitFixture.git(work, "stash", "push", "-m", "keep as is");
        return work;
    }

    /** Starts the AI server stand-in as the repository's LLM and the tab's worker context, with the API key in the AI settings if given. */
    private ExecutionContext start(Path work, String apiKey) throws Exception {
        llm = CommitAnnotatorTest.startAiServer(work);
        GitFixture.git(work, "config", "norterex-ai-stash-message.llm", "local");
        GitFixture.git(work, "config", "norterex-ai-stash-message.prompt", "Write a short subject for this stash.");
        app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        if (apiKey != null) {
            app.getAiSettings().config.setString("apiKey.local", apiKey);
        }
        window.open();
        ErrorReporter reporter = Cleanup.getShellTrackers().create(window);
        ExecutionContext context = new ExecutionContext(new RepoService(app, reporter), app, () -> false, reporter);
        StashRewordingService.attach(context);
        return context;
    }

    private ConversationRef repository(Path work) {
        return ConversationRef.rootFor(work, FileSystemAccess.create(temp, null), OpenMode2.DEFAULT);
    }

    private static List<String> stashList(Path work) {
        try {
            return GitFixture.git(work, "stash", "list", "--format=%gs").lines().toList();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
