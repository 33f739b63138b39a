/*
 * Runs the dummy agent through AgentLauncher with AgentNoteWorkflow wired to inline executors, so
 * the run and its note are done when execute returns. The test reads the note git stored on the
 * target commit, checks its status, then closes it with NoteCloser and removes it with
 * NoteRemover, confirming each dialog through answer. Closing keeps the message, raises
 * workflow-version by one and makes the note irrelevant; only a closed note can be removed, and
 * after removal git lists no notes under the run's ref.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/** The note a dummy Agent run leaves on its commit is closed (hidden) and then removed through the note commands' dialogs. */
class AgentRunNoteTest {
    @TempDir
    Path temp;

    private Display display;
    private Shell window;

    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        window = new Shell(display);
        // The main window is open before any dialog, so answer can take any other shell as the
        // dialog.
        window.open();
    }

    @AfterEach
    void stopUi() {
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void runNoteIsClosedThenRemoved() throws Exception {
        Path work = GitFixture.init(temp, "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        GitFixture.git(work, "config", "user.name", "Tester");
        GitFixture.git(work, "config", "user.email", "tester@example.com");
        FileSystemAccess fileSystem = FileSystemAccess.create(temp, null);
        ConversationRef repository = ConversationRef.rootFor(work, fileSystem, OpenMode2.DEFAULT);
        ClientEnvironmentFactory git = new ClientEnvironmentFactory(Path.of("git"), fileSystem);
        AgentEnvironment settings = new AgentEnvironment();
        settings.get(DummyAiAgent.instance.getId()).setString("newArguments", "-Xmx64m norterex.DummyAiHelper --delay-millis 0");
        AgentConfig2 config = new AgentSessionStore(AgentLookup.map(DummyAiAgent.instance), DummyAiAgent.instance, settings, temp)
            .getAgent(DummyAiAgent.instance);
        AgentRunStore runs = new AgentRunStore(DummyAiAgent.instance);
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        // Every executor is inline and each note failure is collected, so an empty failures list
        // right after the run means the note was written without error.
        AgentNoteWorkflow.create(runs, DummyAiAgent.instance, git, Runnable::run, new WorkflowStore(WorkflowStoreBackend.EMPTY),
                                 new WorkflowExecutor(Runnable::run), task -> ((Runnable) task).run(), (record, error, host) -> failures.add(error));
        AgentLauncher launcher = new AgentLauncher(config, runs, git, true, new ProcessAgentRunner(), DummyAiAgent.instance, DummyAiAgent.instance);
        AgentResult prepared = launcher.prepare(new RunOptions("say hello", new EditRequest(null, null, null, null), RunMode.NEW, false,
            AgentLauncher.forNewConversation(repository, List.of(repository.getHeadCommit()), repository.getBranch())));
        // The run executes on this thread, so its record and note exist once execute returns.
        launcher.execute(Runnable::run, prepared, true, run -> { });
        assertEquals(List.of(), failures);

        AgentRunRecord run = prepared.getRun().getRecord();
        RelativePath ref = AgentNotes.parseAgentRef(run.getConversationId());
        // The notes ref is derived from the conversation id, so git commands are pointed at that
        // ref.
        String notesRef = "--ref=refs/notes/" + ref.getPath();
        String commit = run.getTargetCommits().getFirst().toHexString();
        // git notes list prints the note object and the annotated commit separated by a space, so
        // index 1 is the commit.
        assertEquals(commit, GitFixture.git(work, "notes", notesRef, "list").split(" ")[1]);
        NoteDefinition definition = new NoteDefinition("Agent", ref, null, null);
        WorkflowScope note = new WorkflowScope(definition, run.getTargetCommits().getFirst(), null,
                                               WorkflowAttributes.parse(GitFixture.git(work, "notes", notesRef, "show", commit)), null);
        assertEquals("completed", note.getAttributes().get("workflow-status"));

        GitContext gitContext = new GitContext(new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of()))),
                Path.of("git"), repository, Cleanup.getShellTrackers().create(window));
        NoteCloser closer = new NoteCloser(new WorkflowExecutor(Runnable::run));
        NoteRemover remover = new NoteRemover();
        // An open note can be closed but not removed; the order below closes first.
        assertTrue(closer.canClose(note));
        assertFalse(remover.canRemove(note));

        closer.closeNote(note, repository, gitContext);
        answer("Close");
        WorkflowScope closed = new WorkflowScope(definition, note.getCommit(), null,
                                                 WorkflowAttributes.parse(GitFixture.git(work, "notes", notesRef, "show", commit)), null);
        assertEquals(note.getAttributes().getMessage(), closed.getAttributes().getMessage());
        // Closing raises workflow-version by exactly one, for example from 1 to 2, and keeps the
        // message.
        assertEquals(Integer.parseInt(note.getAttributes().get("workflow-version")) + 1, Integer.parseInt(closed.getAttributes().get("workflow-version")));
        assertFalse(closed.getAttributes().isRelevant());
        assertFalse(closer.canClose(closed));
        assertTrue(remover.canRemove(closed));

        remover.removeNote(closed, repository, gitContext, null);
        answer("Remove");
        // An empty listing means the ref holds no note for any commit.
        assertEquals("", GitFixture.git(work, "notes", notesRef, "list"));
    }

    /** Clicks the button of the open confirmation dialog, then waits until the background task it starts has ended. */
    private void answer(String button) {
        // The dialog is the first shell other than the main window; orElseThrow fails if none
        // opened.
        Shell dialog = Arrays.stream(display.getShells()).filter(shell -> shell != window).findFirst().orElseThrow();
        find(dialog, button).notifyListeners(SWT.Selection, new Event());
        long deadline = System.nanoTime() + 30_000_000_000L;
        // Waits up to 30 seconds for the dialog to close, with a 50 ms timer waking sleep; the
        // drain afterwards runs leftover events, and the final count makes a timeout fail.
        while (display.getShells().length > 1 && System.nanoTime() < deadline) {
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> {
                });
                display.sleep();
            }
        }
        while (display.readAndDispatch()) {
        }
        assertEquals(1, display.getShells().length);
    }

    private static Button find(Composite parent, String text) {
        // Depth-first search for a Button whose text matches exactly; null when none does.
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
