/*
 * Tests removing a Codex run's note. It makes a git repo and runs one turn of a Codex stub through
 * AgentLauncher, which creates the run's branch, worktree and storage. It then registers an
 * AgentCommandHandler with a WorkflowManager and waits for the run's note to be written in the
 * background. NoteRemover then removes that note and the test confirms the two dialogs. Afterwards
 * the worktree, storage and note must be gone, and the path filter must have seen exactly the
 * worktree. pump and click drive the SWT queue until a condition holds.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/** Removing the note of a Codex run, with the "agent" workflow handler registered, deletes the run's session after confirmation. */
class AgentCommandHandlerTest {
    @TempDir
    Path temp;

    private Display display;
    private Shell window;

    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        window = new Shell(display);
        window.open();
    }

    @AfterEach
    void stopUi() {
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void removingTheRunNoteDeletesTheAgentSession() throws Exception {
        Path work = GitFixture.init(temp, "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        // Writing git notes creates commits, which need a user name and email.
        GitFixture.git(work, "config", "user.name", "Tester");
        GitFixture.git(work, "config", "user.email", "tester@example.com");
        FileSystemAccess fileSystem = FileSystemAccess.create(temp, null);
        ConversationRef repository = ConversationRef.rootFor(work, fileSystem, OpenMode2.DEFAULT);
        ClientEnvironmentFactory git = new ClientEnvironmentFactory(Path.of("git"), fileSystem);
        // The AppContext supplies the agent services, the run store and the executor the handler
        // uses.
        AppContext app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        AgentServices services = app.getAgentEnvironment();
        AgentRunStore runs = services.getAgentLookup();

        AgentEnvironment settings = new AgentEnvironment();
        AgentEnvironment codex = settings.get(CodexAgent.INSTANCE.getId());
        // The stub is resolved against the working directory, so the test must run from the
        // project root.
        codex.setString("executable", Path.of("stubs/codex/codex").toAbsolutePath().toString());
        // ${model} is left as a placeholder in the argument string.
        codex.setString("arguments", "-c model=${model} app-server --stdio");
        AgentConfig2 config = new AgentSessionStore(AgentLookup.map(CodexAgent.INSTANCE), CodexAgent.INSTANCE, settings, temp)
            .getAgent(CodexAgent.INSTANCE);
        AgentLauncher launcher = new AgentLauncher(config, runs, git, true, new ProcessAgentRunner(), CodexAgent.INSTANCE, CodexAgent.INSTANCE);
        AgentResult prepared = launcher.prepare(new RunOptions("say hello", new EditRequest(null, null, null, null), RunMode.NEW, false,
            AgentLauncher.forNewConversation(repository, List.of(repository.getHeadCommit()), repository.getBranch())));
        // Runnable::run runs the turn on this thread, so the run's status is final when execute
        // returns.
        launcher.execute(Runnable::run, prepared, true, run -> { });
        AgentRunRecord run = prepared.getRun().getRecord();
        // The run's error text becomes the failure message.
        assertEquals(AgentRunStatus.COMPLETED, run.getStatus(), run.getErrorText());
        ConversationContext context = (ConversationContext) run.getContext();
        Path worktree = context.getWorktreePath();
        Path storage = context.getSharedRoot();
        assertNotNull(storage);
        assertTrue(Files.exists(storage));

        ErrorReporter dialogs = Cleanup.getShellTrackers().create(window);
        List<Path> removed = new CopyOnWriteArrayList<>();
        // The executor runs workflows synchronously; Cleanup::assertEdt is passed as the UI-thread
        // check.
        WorkflowManager workflows = new WorkflowManager(new WorkflowStore(WorkflowStoreBackend.EMPTY), new WorkflowExecutor(Runnable::run), Cleanup::assertEdt);
        // The handler's UI callbacks are queued with asyncExec, so they run only while pump
        // dispatches events. The path filter accepts every path and records each visited one in
        // removed.
        workflows.registerHandler(new AgentCommandHandler(app, () -> repository, git, dialogs, runnable -> display.asyncExec((Runnable) runnable),
                                                          app.getExecutor(), (AgentRunOpener) handler -> { }, new PathFilter() {
            @Override
            public boolean accepts(@NotNull Path path) {
                return true;
            }

            @Override
            public void onVisit(@NotNull Path path) {
                removed.add(path);
            }
        }));

        // The program's note workflow (made with the agent services) writes the run's note in the background.
        RelativePath ref = AgentNotes.parseAgentRef(run.getConversationId());
        // The notes ref is built from the path parsed out of the conversation id.
        String notesRef = "--ref=refs/notes/" + ref.getPath();
        // The note sits on the run's first target commit.
        String commit = run.getTargetCommits().getFirst().toHexString();
        // Waits for the background note; hasNote treats a failing git call as "no note yet".
        pump(() -> hasNote(work, notesRef));
        // The scope is built from the note definition, the commit and the attributes parsed from
        // the note's text.
        WorkflowScope note = new WorkflowScope(new NoteDefinition("Agent", ref, null, null), run.getTargetCommits().getFirst(), null,
                                               WorkflowAttributes.parse(GitFixture.git(work, "notes", notesRef, "show", commit)), null);
        WorkflowBatch batch = workflows.openSource(work).create(List.of(note));
        // The batch has an entry only if a registered handler claims the note.
        assertNotNull(batch.entryFor(note), "the note's agent workflow is handled");
        GitContext gitContext = new GitContext(app, Path.of("git"), repository, dialogs);

        // Starts the removal; its confirmations appear as dialogs, answered in order by Remove and
        // then Delete.
        new NoteRemover().removeNote(note, repository, gitContext, () -> batch);
        click("Remove");
        click("Delete");
        // Done when only the main window is left and the filter has seen a path.
        pump(() -> display.getShells().length == 1 && !removed.isEmpty());

        assertFalse(GitFixture.git(work, "worktree", "list", "--porcelain").contains(worktree.toString()), "the worktree is removed");
        assertFalse(Files.exists(storage), "the session's storage is removed");
        // Exactly one path, the run's worktree, was visited.
        assertEquals(List.of(worktree), removed);
        // The notes list prints nothing once the note is removed.
        assertEquals("", GitFixture.git(work, "notes", notesRef, "list"));
    }

    /**
     * Returns true once git lists at least one note under the ref.
     */
    private static boolean hasNote(Path work, String notesRef) {
        try {
            return !GitFixture.git(work, "notes", notesRef, "list").isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** Waits for a dialog with the button, then clicks it. */
    private void click(String text) {
        // A one-element array lets the lambda hand the found button out.
        Button[] button = new Button[1];
        // The map step stores each shell's result; anyMatch stops at the first non-null one, so
        // button[0] holds that button when pump returns.
        pump(() -> Arrays.stream(display.getShells()).filter(shell -> shell != window)
            .map(shell -> button[0] = find(shell, text)).anyMatch(found -> found != null));
        button[0].notifyListeners(SWT.Selection, new Event());
    }

    private void pump(BooleanSupplier condition) {
        // nanoTime is monotonic; the deadline is 30 s.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            if (!display.readAndDispatch()) {
                // The 50 ms timer wakes sleep so the condition is rechecked even when background
                // work posts no event.
                display.timerExec(50, () -> {
                });
                display.sleep();
            }
        }
    }

    /**
     * Returns the first Button with exactly that text, searched depth-first, or null.
     */
    private static Button find(Composite parent, String text) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Button button && text.equals(button.getText())) {
                return button;
            }
            if (child instanceof Composite composite) {
                Button found = find(composite, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
