package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The branch list's menu (BranchMenuBuilder) with its debug item Toggle Hosting Provider Integration, in the running window. */
class ToggleHostingProviderActionTest {
    private static final String SHOW_TOGGLE = "debug.showToggleHostingProviderIntegrationInBranchesView";

    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        System.clearProperty(SHOW_TOGGLE);
        MainMenuBuilderTest.stopMainWindow(display);
    }

    // with the debug setting on, the menu ends with the toggle, which flips the hosting-provider setting
    @Test
    void theDebugItemTogglesTheHostingProviderIntegration() throws Exception {
        System.setProperty(SHOW_TOGGLE, "true");
        display = MainMenuBuilderTest.startMainWindow(temp, LocalActionsTest.repository(temp));
        final Menu menu = CodexAgentActionTest.branchMenuOnceEnabled(display, "main", "Toggle Hosting Provider Integration");
        final MenuItem toggle = menu.getItem(menu.getItemCount() - 1);
        assertEquals("Toggle Hosting Provider Integration", toggle.getText());
        final CommitViewSettings settings = MainMenuBuilderTest.app.getCommitViewSettings();
        final boolean before = settings.isEnableHostingProvider();
        toggle.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
        menu.setVisible(false);
        assertEquals(!before, settings.isEnableHostingProvider());
    }
}
