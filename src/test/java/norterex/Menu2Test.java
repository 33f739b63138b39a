/*
 * Builds SWT menus through Menu2, ActionRegistry and MenuContext and checks the items they
 * produce. It also checks how a dialog answer drives a Task, and what the file-scope popup of
 * FileScopeToggle offers and stores. Menu2 describes the entries, the registry supplies labels,
 * and fill creates the items; after that, each SWT.Show event makes the items query the actions
 * found through the context again. Every test gets a shell on the default display from startUi,
 * and stopUi disposes that display so the next test starts on a fresh one.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.ActionIds;

class Menu2Test {
    private Display display;
    private Shell shell;

    @BeforeEach
    void startUi() {
        // Display.getDefault creates a display when none exists; after the previous test disposed
        // its display, this is a new one.
        display = Display.getDefault();
        shell = new Shell(display);
    }

    @AfterEach
    void stopUi() {
        // Disposing the display also disposes the shell and any menus created on it, so the tests
        // dispose nothing else.
        display.dispose();
    }

    @Test
    void itemsFollowTheStateOfTheActionTheContextFindsEachTimeTheMenuShows() {
        final List<String> runs = new ArrayList<>();
        // A one-element array lets the anonymous action read a flag that the test changes later,
        // since captured locals must be effectively final.
        final boolean[] hasSelection = {false};
        // isEnabled reads the flag on each call, so the item's enabled state depends on when the
        // menu last asked for it.
        final Action2 copy = new Action2("Copy") {
            @Override
            protected boolean isEnabled() {
                return hasSelection[0];
            }

            @Override
            protected void execute() {
                runs.add("copy");
            }
        };
        copy.bindTo(ActionIds.copyCommitId);
        final Action2 wrap = Action2.create("Wrap", () -> runs.add("wrap"));
        wrap.setCheckable(true);
        wrap.setChecked(true);
        wrap.bindTo(ActionIds.refresh);
        // The context compares ids with == and returns null for any other id, so the About entry
        // finds no action.
        final MenuContext context = id -> id == copy.getId() ? copy : id == wrap.getId() ? wrap : null;

        final ActionRegistry registry = new ActionRegistry();
        final Menu2 menu2 = new Menu2("Edit");
        // The null label means the item's text comes from the registry; "Copy ID" is registered
        // only at the next step but is still used, so the registry is read during fill and not
        // when the entry is added.
        menu2.addAction(ActionIds.copyCommitId, null, registry);
        menu2.addSeparator();
        menu2.addLabeledAction(ActionIds.refresh, "Word Wrap", registry).setShortcut(SWT.MOD1, 'W');
        // The placeholder adds no item here: five entries become four items, namely copy,
        // separator, wrap and about.
        menu2.addPlaceholder("tools");
        menu2.addAction(ActionIds.about, null, registry);
        registry.register(ActionIds.copyCommitId, "Copy ID");
        final Menu menu = new Menu(shell, SWT.POP_UP);
        menu2.fill(menu, context, registry);

        assertEquals(4, menu.getItemCount());
        assertEquals("Copy ID", menu.getItem(0).getText());
        assertTrue((menu.getItem(1).getStyle() & SWT.SEPARATOR) != 0);
        final MenuItem wrapItem = menu.getItem(2);
        assertEquals("Word Wrap", wrapItem.getText());
        // The accelerator is the MOD1 modifier bit combined with the character 'W'.
        assertEquals(SWT.MOD1 | 'W', wrapItem.getAccelerator());
        assertTrue(wrapItem.getSelection());
        // Copy is disabled because the selection flag is false, and About is disabled because the
        // context finds no action for it.
        assertFalse(menu.getItem(0).getEnabled());
        assertFalse(menu.getItem(3).getEnabled());

        hasSelection[0] = true;
        wrap.setChecked(false);
        // The changes to the flag and the check state show up only after this Show event makes the
        // items refresh.
        menu.notifyListeners(SWT.Show, new Event());
        assertTrue(menu.getItem(0).getEnabled());
        assertFalse(wrapItem.getSelection());

        // The selection runs copy while it is enabled; the later direct run with the flag false
        // adds nothing, which is why exactly one "copy" is expected.
        menu.getItem(0).notifyListeners(SWT.Selection, new Event());
        hasSelection[0] = false;
        copy.run();
        assertEquals(List.of("copy"), runs);
    }

    @Test
    void aDialogAnswerRunsTheTaskOrCancelsIt() {
        final List<String> calls = new ArrayList<>();
        final Task task = new Task() {
            @Override
            protected void run() {
                calls.add("run");
            }

            @Override
            protected void onCancel() {
                calls.add("cancel");
            }
        };

        // CONFIRMED leads to run and CANCEL leads to onCancel, and the calls are recorded in the
        // order the answers arrive.
        task.accept(ConfirmDialog.CONFIRMED);
        task.accept(Task.CANCEL);
        assertEquals(List.of("run", "cancel"), calls);
    }

    @Test
    void theFileScopeMenuOffersTheScopesThenSortAndGroupingAndStoresWhatIsChosen(@TempDir Path dir) {
        // A properties file in the temp directory backs the settings; later, fresh stores on the
        // same file show what was written.
        final ConfigStore store = new ConfigStore(dir.resolve("ui.properties"));
        final List<String> changes = new ArrayList<>();
        final GraphFileFilter filter = new GraphFileFilter(store, () -> changes.add("scope"));
        final SortGroupSettings sortState = SortGroupSettings.forGraph(store);
        final FileScopeToggle toggle = new FileScopeToggle(filter, shell);
        toggle.setChangeListener(menu -> sortState.populateMenu(menu));
        final Menu[] shown = {null};
        // The popup is created inside the toggle, so a display-wide Show filter captures whichever
        // menu opens.
        display.addFilter(SWT.Show, e -> {
            if (e.widget instanceof Menu menu) {
                shown[0] = menu;
            }
        });

        shell.open();
        toggle.getControl().notifyListeners(SWT.MouseDown, new Event());
        // The timer wakes display.sleep after at most three seconds, so the wait loop below cannot
        // block forever when no events arrive.
        display.timerExec(3000, () -> {});
        final long end = System.currentTimeMillis() + 3000;
        while (shown[0] == null && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        final List<String> texts = new ArrayList<>();
        for (MenuItem item : shown[0].getItems()) {
            // Separators are recorded as "-", and selected items get a trailing "*".
            texts.add((item.getStyle() & SWT.SEPARATOR) != 0 ? "-" : item.getText() + (item.getSelection() ? "*" : ""));
        }
        assertEquals(List.of("Changed files*", "All files", "-", "Sort by Path", "Sort by File Name*", "-",
                             "No Grouping*", "Group by State", "Group by Extension"), texts);

        // Item 1 is "All files", item 7 is "Group by State" and item 3 is "Sort by Path".
        choose(shown[0].getItem(1));
        choose(shown[0].getItem(7));
        choose(shown[0].getItem(3));
        assertEquals(1, filter.getState());
        assertEquals(List.of("scope"), changes);
        // Rereading through new ConfigStore instances on the same file shows the choices were
        // written to it, not just held in memory.
        final SortGroupSettings reread = SortGroupSettings.forGraph(new ConfigStore(dir.resolve("ui.properties")));
        assertEquals(GroupBy.State, reread.getGroupBy());
        assertFalse(reread.isSortByName());
        assertEquals(1, new GraphFileFilter(new ConfigStore(dir.resolve("ui.properties")), () -> {}).getState());
    }

    private static void choose(MenuItem item) {
        // Like a click on a check or radio item, this sets the selection first and then notifies
        // the Selection listeners.
        item.setSelection(true);
        item.notifyListeners(SWT.Selection, new Event());
    }
}
