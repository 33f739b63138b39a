/*
 * Checks the Help > Debug > Create Heap Dump menu action in a running main window. A system
 * property turns on the Debug menu, and the main window is started through MainMenuBuilderTest on
 * a repository made by LocalActionsTest. The test chooses the menu item, closes the success
 * dialog, and lists the app's data folder. It expects exactly one ".hprof" file whose name begins
 * with "heap-dump-", then the product version, then a hyphen. After each test the property is
 * cleared and the window is stopped.
 */
package norterex;

import static norterex.LocalActionsTest.choose;
import static norterex.LocalActionsTest.dialog;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Help > Debug > Create Heap Dump (debugCreateHeapDump) in the running window: the dump is written into the program's data folder, named by version and time. */
class HeapDumpActionTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stop() {
        // Clearing the property keeps later tests in the same JVM from seeing the Debug menu.
        System.clearProperty("debug.showDebugMenu");
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void heapDumpIsWrittenIntoTheDataFolder() throws Exception {
        // The property is set before the main window starts.
        System.setProperty("debug.showDebugMenu", "true");
        display = MainMenuBuilderTest.startMainWindow(temp, LocalActionsTest.repository(temp));
        Menu debug = menu(menu(mainShell(display).getMenuBar(), "Help"), "Debug");
        choose(display, debug, "Create Heap Dump");
        // The success dialog must be found and closed before the data folder is checked.
        dialog(display, "scCreateHeapDumpSuccess").close();
        try (Stream<Path> files = Files.list(MainMenuBuilderTest.app.getDataDirectory())) {
            List<String> dumps = files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".hprof")).toList();
            // Exactly one dump is expected, and the message lists every ".hprof" name found.
            assertEquals(1, dumps.size(), dumps.toString());
            assertTrue(dumps.get(0).startsWith("heap-dump-" + ProductInfo2.getInstance().getVersion() + "-"), dumps.get(0));
        }
    }
}
