/*
 * Drives AgentViewPanel in a real SWT window. Each test builds a git repository with one Codex
 * conversation already run to completion by the stub, opens the view with agent mode on, and waits
 * for the list to show that conversation. Widgets are reached by walking the control tree, and
 * events are sent with notifyListeners. pump runs the event loop until a condition holds, because
 * the transcript and lists fill in asynchronously. Teardown waits for the background executor
 * before cleanup and disposing the display, so the temporary folder is not removed while the run's
 * files are still being written.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.ThemeKeys;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/**
 * The full agent view lists the repository's agent conversations while agent mode is on; choosing one shows its
 * transcript below and hands the choice to the tab; a next prompt continues the chosen stored conversation.
 */
class AgentViewPanelTest {
    @TempDir
    Path temp;

    private Display display;
    private Shell window;
    private AppContext app;
    private Path work;
    private AgentResult prepared;

    @BeforeEach
    void startUi() {
        // The theme is set on this display before any widget is made, because the output pane
        // takes its colours and skin classes from it.
        display = Display.getDefault();
        // the theme the program sets on its display (the agent output pane's colours and skin classes)
        new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
        window = new Shell(display);
        window.setLayout(new FillLayout());
        window.setSize(600, 400);
    }

    @AfterEach
    void stopUi() throws InterruptedException {
        // app is set only once a test has built its repository, so a test that failed earlier
        // skips the executor wait.
        if (app != null) {
            // the run's note and storage are written in the background; the temp folder goes once they are done
            app.getExecutor().shutdown();
            // The test fails if the background work has not finished within 30 s.
            assertTrue(app.getExecutor().awaitTermination(30, TimeUnit.SECONDS));
        }
        // Cleanup runs before the display is disposed, while the widgets it tracks still exist.
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void listsTheConversationsAndShowsTheChosenOne() throws Exception {
        ConversationRef repository = repositoryWithAConversation();
        List<NewConversationSelection> chosen = new ArrayList<>();
        AgentViewPanel view = openView(repository, chosen);
        // the view's main area is the agents panel with the repository's tab
        List<String> tabs = findAll((Composite) view.getStatusControl(), TabFolder2.class).getFirst().getItems().stream().map(TabItem::getText).toList();
        assertEquals(List.of(work.getFileName().toString()), tabs);
        // the sessions list is the agent process list (AgentProcessesPanel)
        Table list = find((Composite) view.getControl(), Table.class);
        // The row text starts with the conversation's first prompt, followed by its status in
        // parentheses.
        assertTrue(list.getItem(0).getText().startsWith("explain the commit  (Completed"), list.getItem(0).getText());
        list.setSelection(0);
        // In SWT, setSelection fires no event, so the Selection event is sent by hand to make the
        // view react.
        list.notifyListeners(SWT.Selection, new Event());

        StyledText transcript = find((Composite) view.getStatusControl(), StyledText.class);
        // The transcript is loaded asynchronously, so the loop runs until both the stub's answer
        // and the prompt appear.
        pump(() -> transcript.getText().contains("Codex stand-in") && transcript.getText().contains("explain the commit"));
        assertTrue(transcript.getSize().y > 0, "the output pane is laid out");
        // The tab's selection callback received the chosen conversation exactly once, with the id
        // of the prepared run's record.
        assertEquals(List.of(prepared.getRun().getRecord().getConversationId()), chosen.stream().map(NewConversationSelection::getId).toList());

        // the stored conversation goes on with a next prompt, on its agent branch
        StyledText prompt = AgentSession2Test.prompt((Composite) view.getStatusControl());
        ToolItem send = AgentsViewTest.toolItem((Composite) view.getStatusControl(), "Send");
        pump(prompt::isEnabled);
        prompt.setText("and once more");
        // Send is waited for only after the text is set, since the button's state follows the
        // prompt's content.
        pump(send::isEnabled);
        send.notifyListeners(SWT.Selection, new Event());
        pump(() -> transcript.getText().contains("thread resumed, received: and once more"));
        // the answer stays once the run store has dropped the ended run
        pump(() -> app.getAgentEnvironment().getAgentLookup().getRuns().isEmpty());
        // Handles any events still queued after the run was dropped, so the check below sees the
        // transcript as it stands once they are applied.
        while (display.readAndDispatch()) {
        }
        assertTrue(transcript.getText().contains("received: explain the commit") && transcript.getText().contains("received: and once more"));
        view.dispose();
    }

    @Test
    void theSelectorsDropDownShowsTheChosenConversation() throws Exception {
        ConversationRef repository = repositoryWithAConversation();
        List<NewConversationSelection> chosen = new ArrayList<>();
        AgentViewPanel view = openView(repository, chosen);

        // the drop-down button of the selector above the conversation lists the repository's conversations
        ToolItem dropDown = null;
        for (ToolBar bar : findAll((Composite) view.getStatusControl(), ToolBar.class)) {
            for (ToolItem item : bar.getItems()) {
                // The ternary keeps the previous match when an item does not match, so the last
                // matching item in tree order wins.
                dropDown = "Select Agent conversation".equals(item.getToolTipText()) ? item : dropDown;
            }
        }
        // An effectively final copy is needed for the method reference below.
        ToolItem button = dropDown;
        pump(button::isEnabled);
        button.notifyListeners(SWT.Selection, new Event());
        // The popup is found among all of the display's shells by the id stored under
        // WindowRegistry.ID_KEY.
        Shell popup = java.util.Arrays.stream(display.getShells())
                .filter(shell -> "agent.sessions".equals(shell.getData(WindowRegistry.ID_KEY))).findFirst().orElseThrow();
        Table rows = find(popup, Table.class);
        assertEquals(1, rows.getItemCount());

        // a click on the row chooses it: the popup closes and the conversation shows below the selector
        Event click = new Event();
        // A left-button MouseUp two pixels inside row 0's bounds acts as the click that chooses
        // that row.
        click.button = 1;
        click.x = rows.getItem(0).getBounds().x + 2;
        click.y = rows.getItem(0).getBounds().y + 2;
        rows.notifyListeners(SWT.MouseUp, click);
        // Choosing a row disposes the popup before notifyListeners returns.
        assertTrue(popup.isDisposed());
        StyledText transcript = find((Composite) view.getStatusControl(), StyledText.class);
        pump(() -> transcript.getText().contains("explain the commit"));
        assertEquals(List.of(prepared.getRun().getRecord().getConversationId()), chosen.stream().map(NewConversationSelection::getId).toList());
        // The choice made in the popup also selects the same row in the sidebar list.
        assertEquals(0, find((Composite) view.getControl(), Table.class).getSelectionIndex());
        view.dispose();
    }

    /** The full agent view of the repository in the window, agent mode on, once it lists the conversation. */
    private AgentViewPanel openView(ConversationRef repository, List<NewConversationSelection> chosen) {
        // The list goes in the sidebar composite, and the agents panel with the transcript goes in
        // the one below. Both use FillLayout, so each child fills its area.
        Composite sidebar = new Composite(window, SWT.NONE);
        sidebar.setLayout(new FillLayout());
        Composite below = new Composite(window, SWT.NONE);
        below.setLayout(new FillLayout());
        AgentViewPanel view = new AgentViewPanel(app, work, app.getDateFormatProvider(), sidebar, below, "std.agent.conversationSplit",
                                                 () -> { }, chosen::add, () -> repository, () -> true, () -> false, commit -> { },
                                                 Cleanup.getShellTrackers().create(window));
        window.open();
        // Agent mode is switched on after the window opens. The list is then filled
        // asynchronously, so the method waits for its one row.
        view.setAgentMode(true);
        pump(() -> find((Composite) view.getControl(), Table.class).getItemCount() == 1);
        return view;
    }

    /** A repository with a finished Codex conversation (the Codex stand-in enabled). */
    private ConversationRef repositoryWithAConversation() throws Exception {
        // toRealPath gives the repository a path with symbolic links resolved.
        work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        // These settings give git commands in the repository an author name and email.
        GitFixture.git(work, "config", "user.name", "Tester");
        GitFixture.git(work, "config", "user.email", "tester@example.com");
        FileSystemAccess fileSystem = FileSystemAccess.create(temp, null);
        ConversationRef repository = ConversationRef.rootFor(work, fileSystem, OpenMode2.DEFAULT);
        app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        AgentServices agents = app.getAgentEnvironment();
        // The configuration hands back the generic runner for the Codex agent, and the cast gives
        // access to its Codex settings.
        CodexAgentRunner codex = (CodexAgentRunner) agents.getConfiguration().getAgent(CodexAgent.INSTANCE);
        codex.setEnabled(true);
        codex.setExecutable(Path.of("stubs/codex/codex").toAbsolutePath());
        // The argument line holds a ${model} placeholder in place of the model.
        codex.setArguments("-c model=${model} app-server --stdio");

        // a finished Codex conversation of the repository
        AgentLauncher launcher = new AgentLauncher(codex, agents.getAgentLookup(), agents.getGitClient(), true, new ProcessAgentRunner(),
                                                   CodexAgent.INSTANCE, CodexAgent.INSTANCE);
        // A new run on the repository's head commit and branch, with the prompt that the list row
        // later starts with.
        prepared = launcher.prepare(new RunOptions("explain the commit", new EditRequest(null, null, null, null), RunMode.NEW, false,
                AgentLauncher.forNewConversation(repository, List.of(repository.getHeadCommit()), repository.getBranch())));
        // Runnable::run runs the work on this thread, so the run has ended and its status is final
        // when the next line checks it.
        launcher.execute(Runnable::run, prepared, true, run -> { });
        assertEquals(AgentRunStatus.COMPLETED, prepared.getRun().getRecord().getStatus());

        return repository;
    }

    private void pump(BooleanSupplier condition) {
        // The deadline is 90 s, measured with System.nanoTime.
        long deadline = System.nanoTime() + 90_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            // When no event is waiting, a 50 ms timer wakes sleep() so that the condition is
            // checked again even if no other event comes.
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> {
                });
                display.sleep();
            }
        }
    }

    /**
     * Collects every matching control under parent, depth first and in child order, including
     * controls nested inside matches.
     */
    private static <T extends Control> List<T> findAll(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite composite) {
                found.addAll(findAll(composite, type));
            }
        }
        return found;
    }

    /**
     * Returns the first match in a depth-first, pre-order walk, or null if there is none.
     */
    private static <T extends Control> T find(Composite parent, Class<T> type) {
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
