/*
 * Starts a local AI server process from a Java source file and creates a repository with one file
 * staged. It writes git config that defines an LLM named local at the server's URL and a "short"
 * commit-message prompt that uses it. When a key is given, it first stores that key in the
 * application's AI settings. Then it starts the main window, waits until the commit pane reports
 * the staged file, and presses the AI button. With the accepted key, the message field must
 * receive the server's subject; without a key, a dialog titled Compose Commit Message must appear
 * and the field must stay empty.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The commit pane's AI button composes the message from the staged diff with the LLM of the repository's AI configuration
 * (the stand-in stubs/ai-server); without an API key it shows its message and the message stays as it was.
 */
class CommitMessageComposeTest {
    @TempDir
    Path temp;

    private Display display;
    /**
     * Kept so that stop can destroy the server process after each test.
     */
    private Llm llm;

    /** The stand-in LLM (it wants the key "key-1") and the URL the AI configuration names for it. */
    record Llm(Process process, String url) {
    }

    @AfterEach
    void stop() {
        // The main window is stopped before the server process is destroyed.
        MainMenuBuilderTest.stopMainWindow(display);
        if (llm != null) {
            llm.process().destroy();
        }
    }

    @Test
    void aiButtonComposesTheMessageFromTheStagedDiff() throws Exception {
        StyledText message = start("key-1");
        // Polls until the composed subject appears in the message field.
        MainMenuBuilderTest.waitFor(display, () -> message.getText().equals("Add b.txt"));
    }

    @Test
    void withoutApiKeyTheButtonShowsItsMessageAndWritesNothing() throws Exception {
        StyledText message = start(null);
        MainMenuBuilderTest.waitFor(display, () -> dialog(display, "Compose Commit Message") != null);
        // The dialog is closed before the check, and the field must still be empty afterwards.
        dialog(display, "Compose Commit Message").close();
        assertEquals("", message.getText());
    }

    private StyledText start(String apiKey) throws Exception {
        llm = startLlm();
        Path work = stagedRepo(temp);
        // The keys go into the repository's own git config. The LLM entry local is named Local and
        // points at the server. The commit-message entry short uses local with a fixed prompt.
        GitFixture.git(work, "config", "norterex-ai-llm.local.name", "Local");
        GitFixture.git(work, "config", "norterex-ai-llm.local.url", llm.url());
        GitFixture.git(work, "config", "norterex-ai-commit-message.short.llm", "local");
        GitFixture.git(work, "config", "norterex-ai-commit-message.short.prompt", "Write a commit subject for this diff.");
        if (apiKey != null) {
            // A separate context is created only to store the key. The suffix "local" of
            // "apiKey.local" matches the LLM name in the git config, and the context's executor is
            // shut down at once because nothing else uses it.
            AppContext app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                    new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
            app.getAiSettings().config.setString("apiKey.local", apiKey);
            app.getExecutor().shutdown();
        }
        // The window is started after the config and key are written, so it sees both when it
        // reads the repository.
        display = MainMenuBuilderTest.startMainWindow(temp, work);
        return pressAi(display);
    }

    static Llm startLlm() throws Exception {
        // java --source 17 runs the single source file directly, with "key-1" as the key it
        // accepts. Its error output is discarded; its standard output is read below.
        Process process = new ProcessBuilder("java", "--source", "17", Path.of("stubs/ai-server/ai-server").toAbsolutePath().toString(), "--key", "key-1")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String port = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine().replace("port=", "");
        return new Llm(process, "http://127.0.0.1:" + port + "/v1/");
    }

    /** A repository with a commit and b.txt staged. */
    static Path stagedRepo(Path temp) throws Exception {
        // One commit holds a.txt; b.txt is written and added but not committed, so the staged diff
        // contains only b.txt.
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        GitFixture.write(work.resolve("b.txt"), "b\n");
        GitFixture.git(work, "add", "b.txt");
        return work;
    }

    /** Presses the commit pane's AI button once the repository is shown; returns the message field. */
    static StyledText pressAi(Display display) {
        // The button exists only once the repository is shown. It is looked up again after the
        // wait, because the lambda cannot hand it back.
        MainMenuBuilderTest.waitFor(display, () -> FilePanelTest.find(MainMenuBuilderTest.mainShell(display), Button.class, "AI") != null);
        Button ai = FilePanelTest.find(MainMenuBuilderTest.mainShell(display), Button.class, "AI");
        // The message field is taken to be the first StyledText under the button's parent.
        StyledText message = FilePanelTest.find(ai.getParent(), StyledText.class, null);
        // the repository is read once the pane tells what is staged
        Control staged = ai.getParent().getChildren()[0];
        // The instanceof pattern fails while that child is not a Label, so the wait also covers
        // that case.
        MainMenuBuilderTest.waitFor(display, () -> staged instanceof org.eclipse.swt.widgets.Label label && label.getText().equals("1 staged file to commit"));
        // A null event is accepted; SWT creates a fresh Event for the listeners.
        ai.notifyListeners(SWT.Selection, null);
        return message;
    }

    /**
     * Searches only the shells owned by each top-level shell, one level deep. It returns the first
     * visible one whose title matches, or null.
     */
    static Shell dialog(Display display, String title) {
        for (Shell shell : display.getShells()) {
            for (Shell child : shell.getShells()) {
                if (child.isVisible() && title.equals(child.getText())) {
                    return child;
                }
            }
        }
        return null;
    }
}
