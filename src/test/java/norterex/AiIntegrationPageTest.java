package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The AI Integration preferences page reads where the AI configuration comes from; disabling AI globally with the
 * configuration the AI setup generated stores the setting and writes the global Git config without the generated include.
 */
class AiIntegrationPageTest {
    @TempDir
    Path temp;

    private Display display;
    private AppContext app;

    @AfterEach
    void stop() {
        if (app != null) {
            app.getExecutor().shutdown();
        }
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void disablingAiWithTheGeneratedConfigurationWritesItOut() throws Exception {
        Path home = Files.createDirectories(temp.resolve("home"));
        Path generated = temp.resolve("norterex-ai");
        Files.writeString(generated, "[norterex-ai-llm \"default\"]\n\turl = http://127.0.0.1:1/v1/\n");
        Files.writeString(home.resolve(".gitconfig"), "[include]\n\tpath = " + generated + "\n");
        FileSystemAccess context = FileSystemAccess.create(home, temp.resolve("system-gitconfig"));
        app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        display = Display.getDefault();
        Shell window = new Shell(display);
        window.setLayout(new FillLayout());

        CodexConfigFile aiContext = app.getSession().getAgentConfigFile();
        AiIntegrationPage page = AiIntegrationPage.create(aiContext, Repository.openDefault(context), context, 400);
        page.createControl(window);
        Button disable = FilePanelTest.find(window, Button.class, "Disable AI integration (globally)");
        disable.setSelection(true);
        disable.notifyListeners(SWT.Selection, null);
        List<String> completed = new ArrayList<>();
        page.saveAndContinue(Cleanup.getShellTrackers().create(window), () -> completed.add("done"));

        assertEquals(List.of("done"), completed);
        assertTrue(aiContext.getSettingsStore().isDisabled());
        assertFalse(Files.readString(home.resolve(".gitconfig")).contains("norterex-ai"));
    }
}
