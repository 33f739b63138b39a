package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import com.miratra.norterex.ActionIds;

class Menu2Test {
    private Display display;
    private Shell shell;

    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        shell = new Shell(display);
    }

    @AfterEach
    void stopUi() {
        display.dispose();
    }

    @Test
    void itemsFollowTheStateOfTheActionTheContextFindsEachTimeTheMenuShows() {
        final List<String> runs = new ArrayList<>();
        final boolean[] hasSelection = {false};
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
        final MenuContext context = id -> id == copy.getId() ? copy : id == wrap.getId() ? wrap : null;

        final ActionRegistry registry = new ActionRegistry();
        final Menu2 menu2 = new Menu2("Edit");
        menu2.addAction(ActionIds.copyCommitId, null, registry);
        menu2.addSeparator();
        menu2.addLabeledAction(ActionIds.refresh, "Word Wrap", registry).setShortcut(SWT.MOD1, 'W');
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
        assertEquals(SWT.MOD1 | 'W', wrapItem.getAccelerator());
        assertTrue(wrapItem.getSelection());
        assertFalse(menu.getItem(0).getEnabled());
        assertFalse(menu.getItem(3).getEnabled());

        hasSelection[0] = true;
        wrap.setChecked(false);
        menu.notifyListeners(SWT.Show, new Event());
        assertTrue(menu.getItem(0).getEnabled());
        assertFalse(wrapItem.getSelection());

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

        task.accept(ConfirmDialog.CONFIRMED);
        task.accept(Task.CANCEL);
        assertEquals(List.of("run", "cancel"), calls);
    }
}
