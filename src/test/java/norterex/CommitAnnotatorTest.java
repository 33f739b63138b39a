package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/**
 * A repository whose AI configuration has a commit annotation writing to the notes ref "ai" gets notes from the
 * configured LLM (the stand-in stubs/ai-server) on request for the selected commit (in the background at the start:
 * AiNoteDetailsTest); Ask AI on the selected commit shows the LLM's answer. Without an API key the annotator shows its message and
 * writes nothing.
 */
class CommitAnnotatorTest {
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
    void theSelectedCommitIsAnnotatedOnRequest() throws Exception {
        Path work = repository();
        ExecutionContext context = start(work, "key-1");
        CommitAnnotator annotator = CommitAnnotator.create(context, sink());
        CommitId first = conversation(work).getCommitLabels().parseId(GitFixture.git(work, "rev-parse", "HEAD~1").strip());
        RepoEvent event = StashRewordingServiceTest.event(conversation(work));
        annotator.annotate(List.of(new LogCommitNode(first, 0, true, NodeKind.unknown, null, false, false)), RevealTarget.from(event),
                ActionContext.of(event, false));
        pump(() -> !notes(work).isEmpty());
        assertEquals(List.of(first.toHexString()), notes(work));
        assertTrue(note(work, "HEAD~1").startsWith("AI review\n\nAdd a.txt\n"), note(work, "HEAD~1"));
    }

    @Test
    void askAiOnTheSelectedCommitShowsTheAnswer() throws Exception {
        Path work = repository();
        ExecutionContext context = start(work, "key-1");
        CommitAnnotator annotator = CommitAnnotator.create(context, sink());
        CommitId first = conversation(work).getCommitLabels().parseId(GitFixture.git(work, "rev-parse", "HEAD~1").strip());
        RepoEvent event = StashRewordingServiceTest.event(conversation(work));
        annotator.annotate(List.of(new LogCommitNode(first, 0, true, NodeKind.unknown, null, false, false)), RevealTarget.from(event),
                ActionContext.of(event, false));
        LocalActionsTest.answer(display, "dialog.aiAsk", "What does this commit do?\n\n{{ gitDiff }}", "Ask");
        Shell answer = LocalActionsTest.dialog(display, "sgAiAskResult");
        String text = LocalActionsTest.find(answer, org.eclipse.swt.widgets.Text.class).getText();
        assertTrue(text.startsWith("Add a.txt"), text);
    }

    @Test
    void withoutApiKeyTheAnnotatorShowsItsMessageAndWritesNothing() throws Exception {
        Path work = repository();
        ExecutionContext context = start(work, null);
        CommitAnnotator.create(context, sink());
        context.setRevealTarget(RevealTarget.from(StashRewordingServiceTest.event(conversation(work))));
        String report = StashRewordingServiceTest.closeReport(display);
        assertTrue(report.contains("No API key is set for the LLM 'Local'"), report);
        assertEquals(List.of(), notes(work));
    }

    private Path repository() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        GitFixture.commit(work, "second", "a.txt", "b\n");
        return work;
    }

    /**
     * Starts the AI server stand-in (it takes only the given key) and the tab's worker context; the repository's AI
     * configuration names the stand-in and a commit annotation, the AI settings hold the API key if given.
     */
    private ExecutionContext start(Path work, String apiKey) throws Exception {
        llm = startAiServer(work);
        GitFixture.git(work, "config", "norterex-ai-commit-annotation.review.llm", "local");
        GitFixture.git(work, "config", "norterex-ai-commit-annotation.review.prompt", "Summarize this commit in one line.");
        GitFixture.git(work, "config", "norterex-ai-commit-annotation.review.notesRef", "ai");
        GitFixture.git(work, "config", "norterex-ai-commit-annotation.review.noteTitle", "AI review");
        app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        if (apiKey != null) {
            app.getAiSettings().config.setString("apiKey.local", apiKey);
        }
        window.open();
        ErrorReporter reporter = Cleanup.getShellTrackers().create(window);
        return new ExecutionContext(new RepoService(app, reporter), app, () -> false, reporter);
    }

    /**
     * Starts the AI server stand-in stubs/ai-server, which takes the key "key-1" only, and names it in the repository's
     * AI configuration as the LLM "local" (StashRewordingServiceTest uses it too).
     */
    static Process startAiServer(Path work) throws Exception {
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "--source", "17",
                Path.of("stubs", "ai-server", "ai-server").toAbsolutePath().toString(), "--key", "key-1")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String port = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine().substring("port=".length());
        GitFixture.git(work, "config", "norterex-ai-llm.local.name", "Local");
        GitFixture.git(work, "config", "norterex-ai-llm.local.url", "http://127.0.0.1:" + port + "/v1/");
        return server;
    }

    private TreeHolder sink() {
        return new TreeHolder(app, new DisposableTargetImpl(display), new OutputListener() {
            @Override
            public void onOutput(String text, int percentComplete) {
            }

            @Override
            public void onErrorOutput(String text, int percentComplete) {
            }
        });
    }

    private ConversationRef conversation(Path work) {
        return ConversationRef.rootFor(work, FileSystemAccess.create(temp, null), OpenMode2.DEFAULT);
    }

    // the commits with a note in refs/notes/ai
    private static List<String> notes(Path work) {
        try {
            return GitFixture.git(work, "notes", "--ref=ai", "list").lines().map(line -> line.split(" ")[1]).toList();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String note(Path work, String commit) throws Exception {
        return GitFixture.git(work, "notes", "--ref=ai", "show", commit);
    }

    private void pump(java.util.function.BooleanSupplier condition) {
        MainMenuBuilderTest.waitFor(display, condition);
    }
}
