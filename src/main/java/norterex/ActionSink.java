package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

/** Puts actions into an SWT menu, as a context menu is filled. */
public final class ActionSink {
    private final boolean showShortcuts;
    private final Menu menu;

    public ActionSink(boolean showShortcuts, @NotNull Menu menu) {
        this.showShortcuts = showShortcuts;
        this.menu = menu;
    }

    @NotNull
    public MenuItem add(@NotNull Action2 action) {
        final int style = action.isRadio() ? SWT.RADIO : action.isCheckable() ? SWT.CHECK : SWT.PUSH;
        final MenuItem item = new MenuItem(menu, style);
        final KeyStroke keyStroke = action.getKeyStroke();
        if (showShortcuts && keyStroke != null) {
            item.setAccelerator(keyStroke.getAccelerator());
        }
        item.setText(action.getText() != null ? action.getText() : "");
        if (action.getImage() != null) {
            item.setImage(action.getImage());
        }
        item.setEnabled(action.isEnabled());
        if (style != SWT.PUSH) {
            item.setSelection(action.isChecked());
        }
        item.addListener(SWT.Selection, e -> action.run());
        return item;
    }

    /** Adds a cascading item with the actions in its submenu; returns the sink of the submenu for more. */
    @NotNull
    public ActionSink addSubmenu(@NotNull String text, @NotNull Action2... actions) {
        final MenuItem item = new MenuItem(menu, SWT.CASCADE);
        item.setText(text);
        final Menu submenu = new Menu(item);
        item.setMenu(submenu);
        final ActionSink sink = new ActionSink(showShortcuts, submenu);
        for (Action2 action : actions) {
            sink.add(action);
        }
        return sink;
    }

    /** Adds the item a double click or Enter chooses. */
    public void addDefault(@NotNull Action2 action) {
        menu.setDefaultItem(add(action));
    }

    /** Takes the items out, so the menu can be filled again with the actions as they are now. */
    public void reset() {
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
    }

    /** Runs the action chosen through the menu, if there is one and it is enabled. */
    public void perform(@org.jetbrains.annotations.Nullable Action2 action) {
        if (action != null) {
            action.run();
        }
    }

    /** Runs the menu's default item (see {@link #addDefault}), if it has one. */
    public void performDefault() {
        final MenuItem item = menu.getDefaultItem();
        if (item != null && item.isEnabled()) {
            item.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
        }
    }

    /** A separator; with always false only where the last item isn't one already, as {@link #addSeparator()}. */
    public void addSeparator(boolean always) {
        if (always) {
            new MenuItem(menu, SWT.SEPARATOR);
        } else {
            addSeparator();
        }
    }

    /** Adds the items the filler puts into a menu; none for null. */
    public void addAction(@org.jetbrains.annotations.Nullable Action filler) {
        if (filler != null) {
            filler.fillMenu(this);
        }
    }

    public void addSeparator() {
        final int count = menu.getItemCount();
        if (count > 0 && (menu.getItem(count - 1).getStyle() & SWT.SEPARATOR) == 0) {
            new MenuItem(menu, SWT.SEPARATOR);
        }
    }
}
