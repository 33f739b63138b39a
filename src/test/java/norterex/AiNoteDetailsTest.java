/*
 * Builds a two-commit repository whose local Git config names an LLM, a prompt, a note title and
 * the notes ref ai for a review annotation. It stores an API key for that LLM through a separate
 * AppContext, then starts the main window. It waits until git notes lists two notes under ref ai,
 * then reselects the First commit every two seconds until the details pane shows that commit's
 * note. The LLM process is destroyed after the window stops.
 */
package norterex;

import static norterex.LocalActionsTest.find;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.waitFor;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/**
 * At the start, the repository's new commits get AI notes in the background from the LLM of its AI configuration (the
 * stand-in stubs/ai-server), and the main window's details pane shows the selected commit's note.
 */
class AiNoteDetailsTest {
    @TempDir
    Path temp;

    private Display display;
    /**
     * The server process from CommitAnnotatorTest.startAiServer, kept so stopUi can end it.
     */
    private Process llm;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
        // Still null if the test failed before the server was started.
        if (llm != null) {
            llm.destroy();
        }
    }

    @Test
    void newCommitsGetAiNotesAtTheStartWhichTheDetailsPaneShows() throws Exception {
        Path work = GitFixture.init(temp, "repo");
        GitFixture.commit(work, "First", "a.txt", "a\n");
        GitFixture.commit(work, "Second", "a.txt", "b\n");
        // Maps the name ai to refs/notes/ai; the annotation's notesRef below and git notes
        // --ref=ai both use that name.
        GitFixture.git(work, "config", "norterex-notes.ai.ref", "refs/notes/ai");
        llm = CommitAnnotatorTest.startAiServer(work);
        // The LLM name local matches the settings key apiKey.local set below.
        GitFixture.git(work, "config", "norterex-ai-commit-annotation.review.llm", "local");
        GitFixture.git(work, "config", "norterex-ai-commit-annotation.review.prompt", "Summarize this commit in one line.");
        GitFixture.git(work, "config", "norterex-ai-commit-annotation.review.notesRef", "ai");
        GitFixture.git(work, "config", "norterex-ai-commit-annotation.review.noteTitle", "AI review");
        // the user's API key, kept in the AI settings of the settings folder
        AppContext keys = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        // This AppContext is built on temp/settings.properties and sets the key before the main
        // window starts.
        keys.getAiSettings().config.setString("apiKey.local", "key-1");
        // Shutting down its executor leaves no threads of this helper context running.
        keys.getExecutor().shutdown();

        display = MainMenuBuilderTest.startMainWindow(temp, work);
        // Two lines in the notes list mean both commits, First and Second, have a note.
        LocalActionsTest.until(display, () -> GitFixture.git(work, "notes", "--ref=ai", "list").lines().count() == 2);
        Shell main = mainShell(display);
        waitFor(display, () -> find(main, Table.class, "First") != null);
        Table graph = find(main, Table.class, "First");
        // the commit is selected again until the tab has read the notes the annotator wrote
        final long[] next = {0};
        waitFor(display, () -> {
            if (System.currentTimeMillis() > next[0]) {
                next[0] = System.currentTimeMillis() + 2000;
                // Clearing the selection and notifying first makes the following selection a real
                // change, so the pane reads the commit again.
                graph.deselectAll();
                graph.notifyListeners(SWT.Selection, new Event());
                // Row order is not assumed: if row 0's subject holds First it is selected,
                // otherwise row 1. For example, a newest-first graph has Second at 0, so row 1 is
                // chosen.
                graph.setSelection(BranchActionsTest.subject(graph.getItem(0)).contains("First") ? 0 : 1);
                graph.notifyListeners(SWT.Selection, new Event());
            }
            // The expected block is the subject, then the ai notes section with its title and the
            // note text.
            return DetailsActionProviderTest.details(main) != null
                   && DetailsActionProviderTest.details(main).getText().contains("First\n\nai\nAI review\n\nAdd a.txt");
        });
    }
}
