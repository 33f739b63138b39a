/*
 * Tests rules of the Preferences dialog by driving real SWT widgets in a window on the default
 * display. Each test gets a fresh settings file in a temporary directory. It opens the dialog as
 * the window's only child shell and switches pages by selecting tree items and firing Selection
 * events by hand. It then edits widgets, presses OK, and pumps the event loop until the dialog is
 * disposed before reading the store. All the lookups walk the widget tree depth-first. So when
 * several controls match, the first one in that order wins, and invisible controls on hidden pages
 * are filtered out where it matters.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.ThemeKeys;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/** Rules of the Preferences dialog: the licence and the version check; the low-level properties beside the other pages. */
class PreferencesRulesTest {
    /**
     * A new directory per test, so the settings file starts out with no keys.
     */
    @TempDir
    Path temp;

    private Display display;
    private Shell window;
    private AppContext app;
    private UserConfigStore store;

    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        // The theme is installed on the display before the window and dialog are built.
        new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
        window = new Shell(display);
        window.setLayout(new FillLayout());
        window.setSize(400, 300);
        window.open();
        // The store is read directly by the assertions, so it shows exactly what the dialog wrote
        // on OK.
        store = new UserConfigStore(temp.resolve("settings.properties"));
        // Port 0 and empty repository and window lists; only the settings matter to these tests.
        app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(new AppSettings(store), new RepoMap(), new WindowGroups(List.of(), List.of())));
    }

    @AfterEach
    void stopUi() {
        // Registered cleanups run while the display is still alive, before it is disposed.
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void anUnlicensedProgramCannotTurnOffTheVersionCheck() {
        final Shell dialog = open();
        showPage(dialog, "Check for New Version");
        final Button check = findButton(dialog, "Check for new versions at start");
        assertTrue(check.getSelection());
        // The box shows the check as on but cannot be changed.
        assertFalse(check.isEnabled());

        press(dialog, "OK");
        await(dialog::isDisposed);
        // Null rather than "true": pressing OK wrote no value at all for the version check.
        assertNull(store.get("updateCheck.enabled"));
    }

    @Test
    void theLowLevelPropertiesStoreOnlyTheLinesChangedThere() {
        // Preset so that the properties page shows this key as an editable line.
        store.set("ui.verboseDate.showDayForLastWeek", "true");
        final Shell dialog = open();
        // a page stores a setting the properties page shows with its old value
        showPage(dialog, "History");
        final Button renames = findButton(dialog, "Follow renames in the history of a file");
        // A programmatic setSelection sends no Selection event, yet the assertion on followRenames
        // still expects false after OK.
        renames.setSelection(false);
        showPage(dialog, "Low-level Properties");
        // The first visible multi-line text field is the properties editor; fields on pages not
        // shown are skipped by isVisible.
        final Text text = findAll(dialog, Text.class).stream().filter(t -> (t.getStyle() & SWT.MULTI) != 0 && t.isVisible()).findFirst().orElseThrow();
        // One existing line is edited and a new key is appended, while the followRenames line
        // keeps its old text.
        text.setText(text.getText().replace("ui.verboseDate.showDayForLastWeek=true", "ui.verboseDate.showDayForLastWeek=false") + "\nstyledtext.whitespace.visible=true\n");

        press(dialog, "OK");
        await(dialog::isDisposed);
        // False here means the untouched followRenames line in the properties text did not
        // overwrite the History page's change.
        assertEquals("false", store.get("general.history.followRenames"));
        assertEquals("false", store.get("ui.verboseDate.showDayForLastWeek"));
        assertEquals("true", store.get("styledtext.whitespace.visible"));
    }

    @Test
    void aListOfSeveralLinesComesBackWholeFromTheNextOk() {
        // Two lines that each look like key=value, so saving them as property lines would create a
        // key "*.png".
        final String tools = "*.txt=/usr/bin/ct ${left} ${right}\n*.png=/usr/bin/ct ${left} ${right}";
        final Shell dialog = open();
        showPage(dialog, "Compare Tools");
        findAll(dialog, Text.class).stream().filter(t -> (t.getStyle() & SWT.MULTI) != 0 && t.isVisible()).findFirst().orElseThrow().setText(tools);
        press(dialog, "OK");
        await(dialog::isDisposed);

        // The dialog is opened and confirmed again without edits, so the list must survive being
        // loaded back into the page.
        final Shell again = open();
        press(again, "OK");
        await(again::isDisposed);
        assertEquals(tools, store.get("general.compareTools.list"));
        // The second line did not turn into a property of its own.
        assertNull(store.get("*.png"));
    }

    private Shell open() {
        // The opener is given a tracker for the window, and the dialog appears among the window's
        // child shells.
        app.getPreferencesOpener().openForOrigin(PreferencesOrigin.USER_INTERFACE, Cleanup.getShellTrackers().create(window));
        final Shell[] shells = window.getShells();
        assertEquals(1, shells.length);
        // The opening origin decides the first page shown: the tree's selection starts on "User
        // Interface".
        assertEquals("User Interface", find(shells[0], Tree.class).getSelection()[0].getText());
        return shells[0];
    }

    /**
     * Finds the first item with the exact title in a preorder walk of the tree and selects it. It
     * then fires Selection with event.item set, because setSelection alone notifies no listener.
     */
    private static void showPage(Shell dialog, String title) {
        final Tree tree = find(dialog, Tree.class);
        final List<TreeItem> items = new ArrayList<>();
        collect(tree.getItems(), items);
        final TreeItem item = items.stream().filter(i -> i.getText().equals(title)).findFirst().orElseThrow();
        tree.setSelection(item);
        final Event event = new Event();
        event.item = item;
        tree.notifyListeners(SWT.Selection, event);
    }

    /**
     * Preorder: a parent is added before its children, so a top-level page wins over a nested page
     * with the same title.
     */
    private static void collect(TreeItem[] items, List<TreeItem> all) {
        for (TreeItem item : items) {
            all.add(item);
            collect(item.getItems(), all);
        }
    }

    /**
     * Dispatches events until the condition holds, failing after 20 seconds. When the queue is
     * empty, a 50 ms no-op timer wakes display.sleep so the condition is rechecked at least that
     * often.
     */
    private void await(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> {
                });
                display.sleep();
            }
        }
    }

    /**
     * The text is compared with '&' mnemonic markers removed, so "&OK" matches "OK". Hidden
     * buttons on other pages are skipped, and an AssertionError is thrown when none match.
     */
    private static Button findButton(Composite parent, String text) {
        for (Button button : findAll(parent, Button.class)) {
            if (text.equals(button.getText().replace("&", "")) && button.isVisible()) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static void press(Composite parent, String text) {
        // The Selection event is sent straight to the button's listeners, with no mouse input.
        findButton(parent, text).notifyListeners(SWT.Selection, new Event());
    }

    private static <T extends Control> T find(Composite parent, Class<T> type) {
        // getFirst throws NoSuchElementException when no control of the type exists.
        return findAll(parent, type).getFirst();
    }

    /**
     * Collects matches depth-first among descendants; the parent itself is never tested.
     */
    private static <T extends Control> List<T> findAll(Composite parent, Class<T> type) {
        final List<T> found = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite composite) {
                found.addAll(findAll(composite, type));
            }
        }
        return found;
    }
}
