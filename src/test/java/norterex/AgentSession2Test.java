package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.ThemeKeys;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/**
 * "Run Codex" on a commit, in the compact agent view: the composer opens for the commit, the prompt is sent, and the
 * agent's answer (from the Codex stand-in) shows as the conversation, which the conversation list then offers. (Send
 * with no prompt, Stop, a chosen preset, the Model Settings dialog, a second prompt, a saved prompt and dictation:
 * AgentsViewTest.) Collapse All in the output's menu folds the answer.
 */
class AgentSession2Test {
    @TempDir
    Path temp;

    private Display display;
    private Shell window;
    private FileMonitor2 monitor;
    private AppContext app;
    // the AI server stand-in, started for the repository by composeOnHead when asked for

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
    void runningCodexOnACommitShowsItsAnswerInTheCompactView() throws Exception {
        List<String> calls = new ArrayList<>();
        AgentSession2 session = composeOnHead(calls);
        assertEquals(List.of("attach", "compact"), calls);

        StyledText prompt = prompt((Composite) session.getControl());
        pump(prompt::isEnabled);
        prompt.setText("say **hello**");
        Button send = button((Composite) session.getControl(), "Send");
        pump(send::isEnabled);
        send.notifyListeners(SWT.Selection, new Event());

        // the answer's markdown is rendered: "**hello**" shows as a bold "hello"
        StyledText transcript = find((Composite) session.getControl(), StyledText.class);
        pump(() -> transcript.getText().contains("Codex stand-in") && transcript.getText().contains("received: say hello"));
        StyleRange hello = transcript.getStyleRangeAtOffset(transcript.getText().indexOf("received: say hello") + "received: say ".length());
        assertTrue(hello != null && (hello.fontStyle & SWT.BOLD) != 0, "bold");
        assertTrue(calls.contains("refresh"), "the tab refreshes for the run's new branch");
        Combo conversations = find((Composite) session.getControl(), Combo.class);
        pump(() -> conversations.getItemCount() == 1 && conversations.getSelectionIndex() == 0);
        session.dispose();
    }

    /** Opens a pop-up menu through the opener and chooses the item with the text. */
    private void choose(Runnable opener, String text) {
        Menu[] shown = new Menu[1];
        Listener onShow = e -> shown[0] = e.widget instanceof Menu menu ? menu : shown[0];
        display.addFilter(SWT.Show, onShow);
        opener.run();
        pump(() -> shown[0] != null && Arrays.stream(shown[0].getItems()).anyMatch(item -> text.equals(item.getText())));
        display.removeFilter(SWT.Show, onShow);
        MenuItem item = Arrays.stream(shown[0].getItems()).filter(candidate -> text.equals(candidate.getText())).findFirst().orElseThrow();
        shown[0].setVisible(false);
        item.notifyListeners(SWT.Selection, new Event());
    }

    @Test
    void collapseAllInTheOutputsMenuFoldsTheAnswer() throws Exception {
        AgentSession2 session = composeOnHead(new ArrayList<>());
        StyledText prompt = prompt((Composite) session.getControl());
        Button send = button((Composite) session.getControl(), "Send");
        StyledText transcript = find((Composite) session.getControl(), StyledText.class);
        pump(() -> prompt.isEnabled() && send.isEnabled());
        prompt.setText("say hello");
        send.notifyListeners(SWT.Selection, new Event());
        pump(() -> transcript.getText().contains("received: say hello")
                   && app.getAgentEnvironment().getAgentLookup().getRunningProcesses().isEmpty());
        // the composer panel's output menu (a right click in the transcript) folds every block to its header line
        Event click = new Event();
        click.detail = SWT.MENU_MOUSE;
        Point at = transcript.toDisplay(2, 2);
        click.x = at.x;
        click.y = at.y;
        choose(() -> transcript.notifyListeners(SWT.MenuDetect, click), "Collapse All");
        pump(() -> !transcript.getText().contains("received: say hello"));
        session.dispose();
    }

    /** The compact view of a one-commit repository, composing a Codex conversation on its head. */
    private AgentSession2 composeOnHead(List<String> calls) throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        GitFixture.git(work, "config", "user.name", "Tester");
        GitFixture.git(work, "config", "user.email", "tester@example.com");
        ConversationRef repository = ConversationRef.rootFor(work, FileSystemAccess.create(temp, null), OpenMode2.DEFAULT);
        app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        AgentSessionStore agents = app.getAgentEnvironment().getConfiguration();
        CodexAgentRunner codex = (CodexAgentRunner) agents.getAgent(CodexAgent.INSTANCE);
        codex.setEnabled(true);
        codex.setExecutable(Path.of("stubs/codex/codex").toAbsolutePath());
        codex.setArguments("-c model=${model} app-server --stdio");

        AgentSession2 session = new AgentSession2(app, work, window, agents, commitId -> calls.add("reveal"),
                                                  () -> calls.add("compact"), () -> calls.add("attach"), ref -> calls.add("ref"),
                                                  () -> false, commitId -> calls.add("select"), worktrees(app, work), () -> calls.add("refresh"),
                                                  () -> calls.add("update"), Cleanup.getShellTrackers().create(window));
        window.open();
        session.setRepository(repository);
        session.start(null);

        CommitId head = repository.getHeadCommit();
        session.runAgent(CodexAgent.INSTANCE, List.of(head), repository.getBranch());
        return session;
    }

    private WorktreeManager worktrees(AppContext app, Path work) {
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

    /** The shown composer's prompt under parent: the shown text that is not read-only (the transcript above it is). */
    static StyledText prompt(Composite parent) {
        for (Control child : parent.getChildren()) {
            if (child instanceof StyledText text && (text.getStyle() & SWT.READ_ONLY) == 0 && AgentsViewTest.shown(text)) {
                return text;
            }
            if (child instanceof Composite composite) {
                StyledText found = prompt(composite);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown button with the text (its padding aside) under parent (AgentPanelControllerTest uses these finders too). */
    static Button button(Composite parent, String text) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Button button && text.equals(button.getText().trim()) && AgentsViewTest.shown(button)) {
                return button;
            }
            if (child instanceof Composite composite) {
                Button found = button(composite, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean label(Composite parent, String text) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Label label && text.equals(label.getText())
                || child instanceof Composite composite && label(composite, text)) {
                return true;
            }
        }
        return false;
    }

    static <T extends Control> T find(Composite parent, Class<T> type) {
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Composite composite) {
                T found = find(composite, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
