package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/**
 * Once the program shows the repository, the stashes whose subject ends with "@ai" get a message from the LLM of its AI
 * configuration: the reworder posts the stash diff to its chat/completions endpoint with the user's API key and writes
 * the answer in place of "@ai". Without an API key it shows its message and writes nothing. With commit rewording on, a new
 * commit "@ai" made in the commit pane gets the LLM's message in place of its own; with it off the commit keeps its message.
 */
class StashRewordingServiceTest {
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
    void stashEndingWithAiGetsTheLlmsMessage() throws Exception {
        Path work = start("key-1");
        // the list is rewritten stash by stash (git may refuse to list it meanwhile): it is read until it is the reworded one
        LocalActionsTest.until(display, () -> stashList(work).equals(List.of("On main: keep as is", "On main: half done Change a.txt")));
        // the prompt went out with the stash's diff in place of its variable, as Compose fills a prompt
        String received = Files.readString(work.resolveSibling("ai-server.log"));
        assertTrue(received.contains("user: Write a short subject for this stash:\n\ndiff --git a/a.txt b/a.txt"), received);
    }

    @Test
    void withoutApiKeyTheReworderShowsItsMessageAndWritesNothing() throws Exception {
        Path work = start(null);
        String report = closeReport(display);
        assertTrue(report.contains("no API key is set for the LLM 'Local'"), report);
        assertEquals(List.of("On main: keep as is", "On main: half done @ai"), stashList(work));
    }

    @Test
    void newCommitWithMarkerGetsTheLlmsMessageWhileCommitRewordingIsOn() throws Exception {
        Path work = start("key-1");
        GitFixture.git(work, "config", "norterex-ai-commit-message.default.llm", "local");
        GitFixture.git(work, "config", "norterex-ai-commit-message.default.prompt", "Write a commit message.");
        // off (as it starts): the commit keeps its message
        commit(work, "b.txt", "c.txt");
        long settled = System.currentTimeMillis() + 3000;
        MainMenuBuilderTest.waitFor(display, () -> System.currentTimeMillis() > settled);
        MainMenuBuilderTest.app.getAiSettings().setCommitMessageRewording(true);
        commit(work, "d.txt", "e.txt");
        LocalActionsTest.until(display, () -> GitFixture.git(work, "log", "-1", "--format=%s").equals("Add d.txt, e.txt"));
        assertEquals("@ai", GitFixture.git(work, "log", "-1", "--skip=1", "--format=%s"));
    }

    // stages the new files and commits them as "@ai" in the commit pane, then waits until the pane shows nothing staged
    private void commit(Path work, String... files) throws Exception {
        for (String file : files) {
            GitFixture.write(work.resolve(file), file + "\n");
            GitFixture.git(work, "add", file);
        }
        Menu bar = MainMenuBuilderTest.mainShell(display).getMenuBar();
        LocalActionsTest.showLocalFiles(display, bar, files[0]);
        StyledText[] message = new StyledText[1];
        LocalActionsTest.until(display, () -> (message[0] = LocalActionsTest.find(MainMenuBuilderTest.mainShell(display), StyledText.class,
                                                                                 "2 staged files to commit")) != null);
        message[0].setText("@ai");
        LocalActionsTest.choose(display, MainMenuBuilderTest.menu(bar, "Local"), "Commit");
        LocalActionsTest.until(display, () -> LocalActionsTest.find(MainMenuBuilderTest.mainShell(display), StyledText.class,
                                                                    "Nothing staged to commit") != null);
    }

    /**
     * Starts the program on a repository with two stashes, one ending with "@ai", whose AI configuration names the AI
     * server stand-in with a stash message prompt; the AI settings hold the API key if given.
     */
    private Path start(String apiKey) throws Exception {
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        GitFixture.write(work.resolve("a.txt"), "b\n");
        GitFixture.git(work, "stash", "push", "-m", "half done @ai");
        GitFixture.write(work.resolve("a.txt"), "c\n");
        GitFixture.git(work, "stash", "push", "-m", "keep as is");
        llm = CommitAnnotatorTest.startAiServer(work);
        GitFixture.git(work, "config", "norterex-ai-stash-message.llm", "local");
        GitFixture.git(work, "config", "norterex-ai-stash-message.prompt", "Write a short subject for this stash:\n\n{{ gitDiff }}");
        if (apiKey != null) {
            setApiKey(temp, apiKey);
        }
        display = MainMenuBuilderTest.startMainWindow(temp, work);
        return work;
    }

    /** Stores the user's API key of the LLM "local" in the AI settings of the settings folder (CommitAnnotatorTest uses it too). */
    static void setApiKey(Path settings, String apiKey) {
        AppContext keys = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(settings.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        keys.getAiSettings().config.setString("apiKey.local", apiKey);
        keys.getExecutor().shutdown();
    }

    private static List<String> stashList(Path work) throws Exception {
        return GitFixture.git(work, "stash", "list", "--format=%gs").lines().toList();
    }

    /** Waits for the tab's failure report, returns its text and closes it (CommitAnnotatorTest uses it too). */
    static String closeReport(Display display) {
        Shell[] dialog = new Shell[1];
        MainMenuBuilderTest.waitFor(display, () -> (dialog[0] = Arrays.stream(display.getShells())
                .filter(shell -> "sgAiTaskFailed".equals(shell.getData("norterex.dialogKey"))).findFirst().orElse(null)) != null);
        StringBuilder text = new StringBuilder();
        collectLabels(dialog[0], text);
        dialog[0].dispose();
        return text.toString();
    }

    private static void collectLabels(Composite parent, StringBuilder text) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Label label) {
                text.append(label.getText()).append('\n');
            } else if (child instanceof Composite composite) {
                collectLabels(composite, text);
            }
        }
    }
}
