package norterex;

import static norterex.LocalActionsTest.find;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.waitFor;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window's details pane shows the selected commit's AI note (the notes ref the repository's notes configuration names). */
class AiNoteDetailsTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void theDetailsPaneShowsTheCommitsAiNote() throws Exception {
        Path work = GitFixture.init(temp, "repo");
        GitFixture.commit(work, "First", "a.txt", "a\n");
        GitFixture.commit(work, "Second", "a.txt", "b\n");
        GitFixture.git(work, "config", "norterex-notes.ai.ref", "refs/notes/ai");
        GitFixture.git(work, "notes", "--ref=ai", "add", "-m", "AI review\n\nAdd a.txt", "HEAD~1");
        display = MainMenuBuilderTest.startMainWindow(temp, work);
        Shell main = mainShell(display);
        waitFor(display, () -> find(main, Table.class, "First") != null);
        Table graph = find(main, Table.class, "First");
        graph.setSelection(graph.getItem(0).getText().contains("First") ? 0 : 1);
        graph.notifyListeners(SWT.Selection, new Event());
        waitFor(display, () -> DetailsActionProviderTest.details(main) != null
                               && DetailsActionProviderTest.details(main).getText().contains("First\n\nai\nAI review\n\nAdd a.txt"));
    }
}
