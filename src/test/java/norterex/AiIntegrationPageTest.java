/*
 * Drives the main window through Window > Preferences to the AI Integration page, ticks the global
 * disable option and confirms with OK. It then checks both the app's AI settings and the global
 * Git config. Before the window starts, the test seeds that config with an include of a generated
 * AI configuration file. The before/after pair points user.home at a temporary folder, so the
 * .gitconfig the program edits lives there, and restores the real value afterwards.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Window > Preferences' AI Integration page reads where the AI configuration comes from; disabling AI globally with the
 * configuration the AI setup generated stores the setting and writes the global Git config without the generated include.
 */
class AiIntegrationPageTest {
    @TempDir
    Path temp;

    private Display display;
    /**
     * The user.home value from before the test, kept so stop can put it back for later tests in
     * the same JVM.
     */
    private String home;

    @BeforeEach
    void homeInTemp() throws Exception {
        // the global Git config is the home folder's .gitconfig
        home = System.getProperty("user.home");
        Files.createDirectories(temp.resolve("home"));
        // Set before startMainWindow so that the program's global .gitconfig is
        // temp/home/.gitconfig.
        System.setProperty("user.home", temp.resolve("home").toString());
    }

    @AfterEach
    void stop() {
        MainMenuBuilderTest.stopMainWindow(display);
        // Restores the real home so later tests in the run see it again.
        System.setProperty("user.home", home);
    }

    @Test
    void disablingAiWithTheGeneratedConfigurationWritesItOut() throws Exception {
        Path generated = temp.resolve("norterex-ai");
        Files.writeString(generated, "[norterex-ai-llm \"default\"]\n\turl = http://127.0.0.1:1/v1/\n");
        Path gitconfig = temp.resolve("home/.gitconfig");
        // The include names the generated file by its absolute path, which contains norterex-ai,
        // so the final assertion fails if this line survives.
        Files.writeString(gitconfig, "[include]\n\tpath = " + generated + "\n");
        display = MainMenuBuilderTest.startMainWindow(temp, CommitMessageComposeTest.stagedRepo(temp));

        Shell main = MainMenuBuilderTest.mainShell(display);
        LocalActionsTest.choose(display, MainMenuBuilderTest.menu(main.getMenuBar(), "Window"), "Preferences");
        MainMenuBuilderTest.waitFor(display, () -> CommitMessageComposeTest.dialog(display, "Preferences") != null);
        Shell preferences = CommitMessageComposeTest.dialog(display, "Preferences");
        Tree pages = LocalActionsTest.find(preferences, Tree.class);
        // SWT's setSelection sends no event, so the test also fires SWT.Selection with the item
        // filled in, the way a click would.
        for (TreeItem page : pages.getItems()) {
            if (page.getText().equals("AI Integration")) {
                pages.setSelection(page);
                Event selected = new Event();
                selected.item = page;
                pages.notifyListeners(SWT.Selection, selected);
            }
        }
        // The page's controls may exist only after the page is shown, so the test polls until the
        // button can be found.
        MainMenuBuilderTest.waitFor(display, () -> LocalActionsTest.find(preferences, Button.class, "Disable AI integration (globally)") != null);
        Button disable = LocalActionsTest.find(preferences, Button.class, "Disable AI integration (globally)");
        // As with the tree, setSelection changes the check state silently, so the listener is
        // notified explicitly.
        disable.setSelection(true);
        disable.notifyListeners(SWT.Selection, new Event());
        LocalActionsTest.find(preferences, Button.class, "OK").notifyListeners(SWT.Selection, new Event());

        // Waiting for disposal makes sure OK's handling has finished before the settings and the
        // file are read.
        MainMenuBuilderTest.waitFor(display, preferences::isDisposed);
        assertTrue(MainMenuBuilderTest.app.getAiSettings().isDisabled());
        // The file's content is passed as the failure message, so a failing run shows what was
        // written.
        assertTrue(!Files.readString(gitconfig).contains("norterex-ai"), Files.readString(gitconfig));
    }
}
