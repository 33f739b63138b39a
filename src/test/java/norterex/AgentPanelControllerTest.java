/*
 * Builds an SWT window with an AppContext whose Codex agent is enabled and points at the
 * executable under stubs/codex, a compact AgentSession2 and an AgentPanelController. The test
 * switches the pane to the full agent view, opens the head commit on refs/heads/main, sends a
 * prompt and waits until the transcript shows the answer and the run's record targets that commit.
 * A second AppContext on the same settings file then reports agent mode as enabled. pump drives
 * the display's event loop until a condition holds; stopUi first lets background writes end, then
 * disposes the UI.
 */
package norterex;

import static norterex.AgentSession2Test.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.ThemeKeys;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/**
 * Opening the agent pane on the tab's selected commit and branch (as the graph's and refs panes' open actions do)
 * shows a new conversation of the enabled agent in the full agent view; the run sent from it works on that commit and
 * branch.
 */
class AgentPanelControllerTest {
    @TempDir
    Path temp;

    private Display display;
    private Shell window;
    private FileMonitor2 monitor;
    private AppContext app;

    /**
     * The theme is set on the display before any pane is built, since the panes read it when they
     * create their controls.
     */
    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        // the theme the program sets on its display (the agent output pane's colours and skin classes)
        new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
        window = new Shell(display);
        window.setLayout(new FillLayout());
        window.setSize(600, 400);
    }

    @AfterEach
    void stopUi() throws InterruptedException {
        // Teardown order: the file monitor stops, then the app's executor drains with a 30-second
        // limit, then Cleanup runs and the display goes last, after every widget that uses it.
        if (monitor != null) {
            monitor.stop();
        }
        if (app != null) {
            // the run's note and storage are written in the background; the temp folder goes once they are done
            app.getExecutor().shutdown();
            assertTrue(app.getExecutor().awaitTermination(30, java.util.concurrent.TimeUnit.SECONDS));
        }
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void openingTheAgentPaneOnACommitRunsTheAgentOnIt() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        // A git identity is set in the fixture so git commands that record an author, such as
        // writing the run's note, can run there.
        GitFixture.git(work, "config", "user.name", "Tester");
        GitFixture.git(work, "config", "user.email", "tester@example.com");
        ConversationRef repository = ConversationRef.rootFor(work, FileSystemAccess.create(temp, null), OpenMode2.DEFAULT);
        app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        AgentSessionStore agents = app.getAgentEnvironment().getConfiguration();
        // The configured agent is cast to CodexAgentRunner to reach its setters; the arguments
        // keep ${model} for the runner to fill in.
        CodexAgentRunner codex = (CodexAgentRunner) agents.getAgent(CodexAgent.INSTANCE);
        codex.setEnabled(true);
        codex.setExecutable(Path.of("stubs/codex/codex").toAbsolutePath());
        codex.setArguments("-c model=${model} app-server --stdio");

        ErrorReporter reporter = Cleanup.getShellTrackers().create(window);
        Composite sidebar = new Composite(window, SWT.NONE);
        sidebar.setLayout(new FillLayout());
        Composite below = new Composite(window, SWT.NONE);
        below.setLayout(new FillLayout());
        WorktreeManager worktrees = worktrees(app, work);
        // The compact session gets no-op callbacks; only the pane's own callbacks are recorded in
        // this test.
        AgentSession2 compact = new AgentSession2(app, work, window, agents, commitId -> { }, () -> { }, () -> { }, ref -> { },
                                                  () -> false, commitId -> { }, worktrees, () -> { }, () -> { }, reporter);
        List<String> calls = new ArrayList<>();
        // Workflow tasks run inline on the calling thread, and Cleanup::assertEdt is the thread
        // check given to the manager.
        WorkflowManager workflows = new WorkflowManager(new WorkflowStore(WorkflowStoreBackend.EMPTY), new WorkflowExecutor(Runnable::run),
                                                        Cleanup::assertEdt);
        // the pane reads no selection of a shown tab here
        StateProvider noTab = new StateProvider(null, app, null, reporter);
        // The full-view callback records "full view" and applyViewMode's fallback records "no
        // agent mode", so the later assertion proves only the switch to the full view happened.
        AgentPanelController pane = new AgentPanelController(app, work, noTab, app.getDateFormatProvider(), sidebar, below, compact,
                                                             workflows, worktrees, () -> calls.add("full view"), commitId -> { },
                                                             selection -> { }, () -> repository, () -> true, () -> false, () -> { },
                                                             () -> { }, reporter, (action, id) -> { }, window);
        window.open();
        pane.applyViewMode(ViewType.agentFull, () -> calls.add("no agent mode"));

        CommitId head = repository.getHeadCommit();
        // The commit is described by the head id and its tree id, read with rev-parse HEAD^{tree}
        // and stripped of git's trailing newline.
        CommitInfo commit = new CommitInfo(head, CommitLabels.SHA1.parseId(GitFixture.git(work, "rev-parse", "HEAD^{tree}").strip()));
        pane.openCommits(List.of(commit), "refs/heads/main", new ActionContext() { });
        assertEquals(List.of("full view"), calls);

        // The pane's status control is the conversation composite; the prompt, Send item and
        // transcript are all searched under it.
        Composite conversation = (Composite) pane.getStatusControl();
        StyledText prompt = AgentSession2Test.prompt(conversation);
        pump(prompt::getEditable);
        prompt.setText("explain this commit");
        ToolItem send = AgentsViewTest.toolItem(conversation, "Send");
        // Copy-on-write, since run events may be added from a background thread while pump's
        // condition reads the list.
        List<AgentRunRecord> runs = new java.util.concurrent.CopyOnWriteArrayList<>();
        app.getAgentEnvironment().getAgentLookup().subscribe(event -> runs.add(event.getRun()));
        pump(send::isEnabled);
        send.notifyListeners(SWT.Selection, new Event());

        StyledText transcript = find(conversation, StyledText.class);
        pump(() -> transcript.getText().contains("Codex stand-in") && transcript.getText().contains("explain this commit"));
        // the run targets the commit (the store drops an ended run, so its record is taken from the store's events)
        assertEquals(List.of(head), runs.getFirst().getTargetCommits());
        // Both panes are disposed before the restart, so the second AppContext reads only what the
        // first one saved.
        pane.dispose();
        compact.dispose();

        // the agent settings are those of ai.yml, which the Preferences edit: a restarted program has the agent
        AppContext restarted = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        // A fresh AppContext on the same settings file sees the enablement written by the first
        // one.
        assertTrue(restarted.getAgentEnvironment().getConfiguration().isAgentModeEnabled());
        restarted.getExecutor().shutdown();
    }

    private WorktreeManager worktrees(AppContext app, Path work) {
        // The monitor is kept in a field so stopUi can stop it; the WorktreeStore given here
        // ignores no path and deletes nothing.
        monitor = FileMonitor2.create(null, work, ExcludeRules.DEFAULT, "test", app.getExecutor());
        return new WorktreeManager(new WorktreeStore() {
            @Override
            public boolean isIgnored(Path path) {
                return false;
            }

            @Override
            public void delete(Path path) {
            }
        }, app.getConfigStore(), monitor, app.getExecutor(), display::isDisposed, (root, reporter, label, stamp) -> {
        });
    }

    private void pump(BooleanSupplier condition) {
        // 90 seconds in nanoseconds; when no event is pending, an empty 50 ms timer makes sleep
        // return so the condition is checked again even when only a background thread changed it.
        long deadline = System.nanoTime() + 90_000_000_000L;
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
