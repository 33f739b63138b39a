package norterex;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * A repository whose git config includes an AI configuration ("norterex-ai") asks for AI notes on its new commits; no
 * AI service is set up, so the tab reports that the commits can't be annotated.
 */
class CommitAnnotatorTest {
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
    void newCommitsOfARepositoryWithAnAiConfigurationAreReportedAsNotAnnotatable() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        GitFixture.git(work, "config", "--local", "include.path", "norterex-ai");
        ConversationRef repository = ConversationRef.rootFor(work, FileSystemAccess.create(temp, null), OpenMode2.DEFAULT);
        app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        window.open();
        ErrorReporter reporter = Cleanup.getShellTrackers().create(window);
        ExecutionContext context = new ExecutionContext(new RepoService(app, reporter), app, () -> false, reporter);
        CommitAnnotator.create(context, new TreeHolder(app, new DisposableTargetImpl(display), new OutputListener() {
            @Override
            public void onOutput(String text, int percentComplete) {
            }

            @Override
            public void onErrorOutput(String text, int percentComplete) {
            }
        }));

        context.setRevealTarget(RevealTarget.from(StashRewordingServiceTest.event(repository)));
        String report = StashRewordingServiceTest.closeReport(display);
        assertTrue(report.contains("Annotating new commits is not possible"), report);
        assertTrue(report.contains("API key"), report);
    }
}
