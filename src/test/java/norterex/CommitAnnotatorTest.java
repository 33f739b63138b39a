package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A repository whose AI configuration has a commit annotation writing to the notes ref "ai" gets notes from the
 * configured LLM (the stand-in stubs/ai-server) on request: Ask AI in the graph's menu annotates the selected commit
 * and shows the LLM's answer, Ask AI in the commit-files pane's menu asks about the selected files (in the background
 * at the start: AiNoteDetailsTest). Without an API key the annotator shows its message and writes nothing.
 */
class CommitAnnotatorTest {
    @TempDir
    Path temp;

    private Display display;
    private Process llm;

    @AfterEach
    void stop() {
        MainMenuBuilderTest.stopMainWindow(display);
        if (llm != null) {
            llm.destroy();
        }
    }

    @Test
    void askAiInTheGraphsMenuAnnotatesTheSelectedCommitAndShowsTheAnswer() throws Exception {
        Path work = repository();
        start(work, "key-1", "wip: .*");
        Menu menu = BranchActionsTest.graphMenu(display, "first");
        MenuItem ask = MainMenuBuilderTest.item(menu, "Ask AI...");
        menu.setVisible(false);
        ask.notifyListeners(SWT.Selection, new Event());

        LocalActionsTest.answer(display, "dialog.aiAsk", "What does this commit do?\n\n{{ gitDiff }}", "Ask");
        Shell answer = LocalActionsTest.dialog(display, "sgAiAskResult");
        String text = LocalActionsTest.find(answer, Text.class).getText();
        assertTrue(text.startsWith("Add a.txt"), text);
        // no commit matches the annotation's message pattern for the background: the note is the request's
        LocalActionsTest.until(display, () -> note(work, "HEAD~1").startsWith("AI review\n\nAdd a.txt\n"));
    }

    @Test
    void askAiOnTheSelectedFilesOfACommitWritesItsNote() throws Exception {
        Path work = repository();
        GitFixture.write(work.resolve("b.txt"), "b\n");
        GitFixture.write(work.resolve("c.txt"), "c\n");
        GitFixture.git(work, "add", "b.txt", "c.txt");
        GitFixture.git(work, "commit", "-q", "-m", "third");
        start(work, "key-1", "wip: .*");
        BranchActionsTest.selectCommits(display, "third");
        Shell main = MainMenuBuilderTest.mainShell(display);
        MainMenuBuilderTest.waitFor(display, () -> LocalActionsTest.find(main, Table.class, "c.txt") != null);
        Table files = LocalActionsTest.find(main, Table.class, "c.txt");
        for (TableItem item : files.getItems()) {
            if (item.getText().contains("c.txt")) {
                files.setSelection(item);
            }
        }
        files.notifyListeners(SWT.Selection, new Event());
        Menu[] shown = new Menu[1];
        display.addFilter(SWT.Show, e -> {
            if (e.widget instanceof Menu popup && (popup.getStyle() & SWT.POP_UP) != 0) {
                shown[0] = popup;
            }
        });
        Event detect = new Event();
        org.eclipse.swt.graphics.Point at = files.toDisplay(files.getSelection()[0].getBounds().x + 5, files.getSelection()[0].getBounds().y + 5);
        detect.x = at.x;
        detect.y = at.y;
        files.notifyListeners(SWT.MenuDetect, detect);
        MainMenuBuilderTest.waitFor(display, () -> shown[0] != null);
        MenuItem ask = MainMenuBuilderTest.item(shown[0], "Ask AI...");
        shown[0].setVisible(false);
        ask.notifyListeners(SWT.Selection, new Event());

        // asked in the background, the answer is the commit's Ask AI note; it names the selected file only
        Shell dialog = LocalActionsTest.dialog(display, "dialog.aiAsk");
        Button background = LocalActionsTest.find(dialog, Button.class, "Run in background");
        background.setSelection(true);
        background.notifyListeners(SWT.Selection, new Event());
        LocalActionsTest.answer(display, "dialog.aiAsk", "What does this change do?\n\n{{ gitDiff }}", "Ask");
        LocalActionsTest.until(display, () -> GitFixture.git(work, "notes", "--ref=norterex/ai/ask", "show", "HEAD").contains("Add c.txt"));
        assertTrue(!GitFixture.git(work, "notes", "--ref=norterex/ai/ask", "show", "HEAD").contains("b.txt"));
    }

    @Test
    void withoutApiKeyTheAnnotatorShowsItsMessageAndWritesNothing() throws Exception {
        Path work = repository();
        start(work, null, "second");
        String report = StashRewordingServiceTest.closeReport(display);
        assertTrue(report.contains("No API key is set for the LLM 'Local'"), report);
        assertEquals("", GitFixture.git(work, "notes", "--ref=ai", "list"));
    }

    private Path repository() throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        GitFixture.commit(work, "second", "a.txt", "b\n");
        return work;
    }

    /**
     * Starts the AI server stand-in and the program on the repository; its AI configuration names the stand-in and a
     * commit annotation run in the background on the commits whose message matches the pattern (while it runs, the tab
     * takes no request), the AI settings hold the API key if given.
     */
    private void start(Path work, String apiKey, String backgroundPattern) throws Exception {
        llm = startAiServer(work);
        GitFixture.git(work, "config", "norterex-ai-commit-annotation.review.llm", "local");
        GitFixture.git(work, "config", "norterex-ai-commit-annotation.review.prompt", "Summarize this commit in one line.");
        GitFixture.git(work, "config", "norterex-ai-commit-annotation.review.notesRef", "ai");
        GitFixture.git(work, "config", "norterex-ai-commit-annotation.review.noteTitle", "AI review");
        GitFixture.git(work, "config", "norterex-ai-commit-annotation.review.matchCommitMessageRegex", backgroundPattern);
        if (apiKey != null) {
            StashRewordingServiceTest.setApiKey(temp, apiKey);
        }
        display = MainMenuBuilderTest.startMainWindow(temp, work);
    }

    /**
     * Starts the AI server stand-in stubs/ai-server, which takes the key "key-1" only, and names it in the repository's
     * AI configuration as the LLM "local" (StashRewordingServiceTest uses it too); its log, each request with its messages, is
     * the file ai-server.log beside the repository.
     */
    static Process startAiServer(Path work) throws Exception {
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "--source", "17",
                Path.of("stubs", "ai-server", "ai-server").toAbsolutePath().toString(), "--key", "key-1")
                .redirectError(work.resolveSibling("ai-server.log").toFile()).start();
        String port = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine().substring("port=".length());
        GitFixture.git(work, "config", "norterex-ai-llm.local.name", "Local");
        GitFixture.git(work, "config", "norterex-ai-llm.local.url", "http://127.0.0.1:" + port + "/v1/");
        return server;
    }

    private static String note(Path work, String commit) throws Exception {
        return GitFixture.git(work, "notes", "--ref=ai", "show", commit);
    }
}
