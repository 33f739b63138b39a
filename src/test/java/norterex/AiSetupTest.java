/*
 * Starts an LLM server process and a repository with a staged change, presses the commit message
 * composer's AI button and fills in the AI Setup dialog that opens. It types the URL and the API
 * key, ticks the explain and reword options, then presses Finish. With a valid URL and key, the
 * generated norterex-ai file must be written and included from the global .gitconfig, and a
 * message must be composed. An empty key or a URL with a space must show the matching label and
 * leave the files absent. Each test redirects user.home to a temporary folder and restores it
 * afterwards, together with stopping the window and the LLM process.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * On a repository without AI configuration the AI button opens the AI setup: Finish with the LLM's URL and API key writes the
 * generated configuration ("norterex-ai", included from the global Git config), with what its explain and reword pages
 * enable, and the message is composed with it;
 * without an API key the setup shows its message and writes nothing.
 */
class AiSetupTest {
    @TempDir
    Path temp;

    private Display display;
    /**
     * Set by finishSetup from CommitMessageComposeTest.startLlm; it holds the process and its URL,
     * so stop can destroy the process.
     */
    private CommitMessageComposeTest.Llm llm;
    private String home;

    @BeforeEach
    void homeInTemp() throws Exception {
        // the global Git config is the home folder's .gitconfig
        home = System.getProperty("user.home");
        Files.createDirectories(temp.resolve("home"));
        System.setProperty("user.home", temp.resolve("home").toString());
    }

    @AfterEach
    void stop() {
        MainMenuBuilderTest.stopMainWindow(display);
        if (llm != null) {
            // Skipped when the test failed before startLlm ran.
            llm.process().destroy();
        }
        System.setProperty("user.home", home);
    }

    @Test
    void setupWritesTheConfigurationAndTheMessageIsComposed() throws Exception {
        // The composer's text widget is returned by pressAi before the setup dialog appears, and
        // is filled once the setup has finished.
        StyledText message = finishSetup("key-1");
        // the stand-in names the diff's file
        MainMenuBuilderTest.waitFor(display, () -> message.getText().endsWith(" b.txt"));
        // The global config must reference the generated file by its absolute path.
        assertTrue(Files.readString(temp.resolve("home/.gitconfig")).contains(temp.resolve("norterex-ai").toString()));
        String written = Files.readString(temp.resolve("norterex-ai"));
        // The server's URL was typed into the setup, so the generated file must carry it.
        assertTrue(written.contains(llm.url()), written);
        // the explain and reword pages' choices: an explanation annotation and a stash message prompt
        assertTrue(written.contains("[norterex-ai-commit-annotation \"explain\"]") && written.contains("[norterex-ai-stash-message]"), written);
    }

    @Test
    void withoutApiKeyTheSetupShowsItsMessageAndWritesNothing() throws Exception {
        finishSetup("");
        // The message is a label in a dialog, which label finds by searching the shells owned by
        // top-level shells.
        MainMenuBuilderTest.waitFor(display, () -> label(display, "An API key is needed.") != null);
        // temp/home starts empty, so the missing files show that nothing was written.
        assertFalse(Files.exists(temp.resolve("home/.gitconfig")));
        assertFalse(Files.exists(temp.resolve("norterex-ai")));
    }

    @Test
    void withAMistypedUrlTheSetupShowsItsMessageAndWritesNothing() throws Exception {
        // The space in the host makes the URL invalid, while the key is valid, so only the URL can
        // cause the message.
        finishSetup("http://local host/v1", "key-1");
        MainMenuBuilderTest.waitFor(display, () -> label(display, "The LLM URL is not valid.") != null);
        assertFalse(Files.exists(temp.resolve("norterex-ai")));
    }

    private StyledText finishSetup(String apiKey) throws Exception {
        // A null urlText makes finishSetup type the server's own URL.
        return finishSetup(null, apiKey);
    }

    private StyledText finishSetup(String urlText, String apiKey) throws Exception {
        llm = CommitMessageComposeTest.startLlm();
        display = MainMenuBuilderTest.startMainWindow(temp, CommitMessageComposeTest.stagedRepo(temp));
        StyledText message = CommitMessageComposeTest.pressAi(display);
        MainMenuBuilderTest.waitFor(display, () -> CommitMessageComposeTest.dialog(display, "AI Setup") != null);
        Shell setup = CommitMessageComposeTest.dialog(display, "AI Setup");
        Text url = FilePanelTest.find(setup, Text.class, null);
        url.setText(urlText != null ? urlText : llm.url());
        for (Control control : url.getParent().getChildren()) {
            // The key field is recognised by the SWT.PASSWORD style bit among the URL field's
            // siblings, so it must share the URL field's parent.
            if (control instanceof Text key && (key.getStyle() & SWT.PASSWORD) != 0) {
                key.setText(apiKey);
            }
        }
        // Each option is checked and then notified directly, because setSelection sends no event.
        for (String page : new String[] {"Enable commit explanation", "Enable commit rewording"}) {
            Button option = LocalActionsTest.find(setup, Button.class, page);
            option.setSelection(true);
            option.notifyListeners(SWT.Selection, null);
        }
        // Finish is notified without waiting; each caller waits for the outcome it expects.
        FilePanelTest.find(setup, Button.class, "Finish").notifyListeners(SWT.Selection, null);
        return message;
    }

    private static org.eclipse.swt.widgets.Label label(Display display, String text) {
        // Only shells owned by a top-level shell are searched, so a label placed directly in the
        // main shell is not found.
        for (Shell shell : display.getShells()) {
            for (Shell child : shell.getShells()) {
                org.eclipse.swt.widgets.Label found = find(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static org.eclipse.swt.widgets.Label find(Control control, String text) {
        // Matches the exact text, so a label that only contains the message does not count.
        if (control instanceof org.eclipse.swt.widgets.Label label && text.equals(label.getText())) {
            return label;
        }
        // Depth-first through composites; the first match found is returned.
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                org.eclipse.swt.widgets.Label found = find(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
