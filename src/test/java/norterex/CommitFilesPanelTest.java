/*
 * Builds a CommitFilesPanel inside a bare themed Shell, gives it the fixed FILES list, and reads
 * the table rows that result. Before each test, startUi sets the display's theme and creates the
 * window, and after each test, stopUi runs the registered cleanups and then disposes the display.
 * The scope and sort order come from a ConfigStore in the temporary directory, and the search
 * field and the default action are driven through the widgets themselves.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.ThemeKeys;

/** The commit-files pane lists a commit's changed files; its scope and search field choose which it shows. */
class CommitFilesPanelTest {
    /**
     * There is one file for each status; the UNCHANGED one is left out of the default list but
     * shows up under a search or in the all-files scope.
     */
    private static final List<CommitFile> FILES = List.of(
            new CommitFile(RelativePath.of("src/Main.java"), FileStatus.MODIFIED, FileType.FILE, null),
            new CommitFile(RelativePath.of("README.md"), FileStatus.ADDED, FileType.FILE, null),
            new CommitFile(RelativePath.of("docs/old.txt"), FileStatus.REMOVED, FileType.FILE, null),
            new CommitFile(RelativePath.of("lib/Same.java"), FileStatus.UNCHANGED, FileType.FILE, null));

    @TempDir
    Path dir;
    private Display display;
    private Shell window;

    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        // The theme is bound before any widget is created, since the panel is built under it.
        new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
        window = new Shell(display);
        window.setLayout(new FillLayout());
        window.setSize(500, 400);
    }

    @AfterEach
    void stopUi() {
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void changedFilesAreListedAndTheSearchFieldNarrowsThem() {
        CommitFilesPanel panel = new CommitFilesPanel(window, new FileFilterSettings(), new ConfigStore(dir.resolve("settings")));
        List<String> changes = new ArrayList<>();
        panel.addChangeListener(() -> changes.add("changed"));
        window.open();

        panel.setCommits(() -> dir, null, null, FILES, false, false);
        // In the default scope, rows read as name then directory, a top-level file shows only its
        // name, and the unchanged file is left out; Main.java sorts before old.txt, so the order
        // is not a case-sensitive one.
        assertEquals(List.of("Main.java - src", "old.txt - docs", "README.md"), rows());
        assertTrue(!changes.isEmpty());

        // The uppercase query still matches ".java", and the unchanged Same.java appears while the
        // filter is active.
        find(window, Text.class).setText("JAVA");
        assertTrue(panel.hasFilter());
        assertEquals(List.of("Main.java - src", "Same.java - lib"), rows());

        find(window, Text.class).setText("");
        find(window, Table.class).setSelection(2);
        // Once the search is cleared, row 2 is README.md, which is FILES.get(1): row order and
        // list order differ.
        assertEquals(List.of(FILES.get(1)), panel.getSelection().getSelected());
    }

    @Test
    void allFilesScopeAlsoListsTheUnchangedOnesSortedByPath() {
        ConfigStore settings = new ConfigStore(dir.resolve("settings"));
        // State 1 selects the all-files scope, and turning off sortByName makes rows show full
        // paths in path order, the unchanged file included.
        settings.setInt("std.graphFiles.state", 1);
        settings.setBoolean("std.graphFiles.sortByName", false);
        CommitFilesPanel panel = new CommitFilesPanel(window, new FileFilterSettings(), settings);

        panel.setCommits(() -> dir, null, null, FILES, false, false);
        assertEquals(List.of("docs/old.txt", "lib/Same.java", "README.md", "src/Main.java"), rows());
    }

    @Test
    void doubleClickOnAFileRunsTheDefaultAction() {
        CommitFilesPanel panel = new CommitFilesPanel(window, new FileFilterSettings(), new ConfigStore(dir.resolve("settings")));
        List<FilesSelection> opened = new ArrayList<>();
        panel.setDefaultAction(Action2.create("Show Changes", () -> opened.add(panel.getSelection())));
        panel.setCommits(() -> dir, null, null, FILES, false, false);
        Table table = find(window, Table.class);

        table.notifyListeners(SWT.DefaultSelection, new Event());
        // A default selection with no row selected does not run the action.
        assertEquals(List.of(), opened);

        table.setSelection(0);
        table.notifyListeners(SWT.DefaultSelection, new Event());
        assertEquals(List.of(FILES.get(0)), opened.getFirst().getSelected());
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (TableItem item : find(window, Table.class).getItems()) {
            rows.add(item.getText());
        }
        return rows;
    }

    /**
     * Searches depth-first in child order and returns the first control of the type, or null if
     * there is none.
     */
    private static <T extends Control> T find(Composite parent, Class<T> type) {
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Composite composite) {
                T found = find(composite, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
