package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

/** Pop-up menus filled when they are asked for, as on a right click. */
public final class ContextMenus {
    private ContextMenus() {
    }

    /** Fills a new pop-up menu of the control and shows it at the display location; it is disposed once closed. */
    public static void show(@NotNull Consumer<ActionSink> filler, int x, int y, @NotNull Control control) {
        final Menu menu = new Menu(control);
        filler.accept(new ActionSink(true, menu));
        if (menu.getItemCount() == 0) {
            menu.dispose();
            return;
        }
        // the chosen item's selection event comes after the menu hides, so dispose later
        menu.addListener(SWT.Hide, e -> Cleanup.asyncExec(menu::dispose));
        menu.setLocation(x, y);
        menu.setVisible(true);
    }

    /** Shows the menu the action fills below the control, as a drop-down button does. */
    public static void showPopup(@NotNull Control control, @NotNull Action action) {
        final Point location = control.toDisplay(0, control.getSize().y);
        show(action::fillMenu, location.x, location.y, control);
    }

    /** Shows the menu the action fills at the mouse pointer, as a right click on the control does. */
    public static void showContextMenu(@NotNull Action action, @NotNull Control control) {
        final Point location = control.getDisplay().getCursorLocation();
        show(action::fillMenu, location.x, location.y, control);
    }

    /** Makes the action fill the control's context menu each time it is asked for. */
    public static void attach(@NotNull Control control, @NotNull Action action) {
        control.addListener(SWT.MenuDetect, e -> show(action::fillMenu, e.x, e.y, control));
    }
}
