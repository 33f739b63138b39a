/*
 * Tracks a filter text field and a drop-down of updater items, and reports through onStateChanged
 * whether a filter is active: a non-empty text or a picked item. setTextField attaches the widget;
 * before that, getText is null and setFilter only clears the picked item. Typing clears the picked
 * item, while picking an item leaves the text as it is. The updating flag keeps text written by
 * setFilter away from the change listener, so notify alone decides whether setFilter reports.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A filter text field: tells onStateChanged when its text changes, and offers the updater's entries in
 * a drop-down under its search icon.
 */
public abstract class FilterField {
    @NotNull
    private final FilterItemsUpdater updater;
    @Nullable
    private FilterTextField textField;
    @Nullable
    private RowSource rowSource;
    @Nullable
    private FilterItem selectedItem;
    private boolean updating;

    protected FilterField(@NotNull FilterFieldModel model, @NotNull FilterItemsUpdater updater) {
        this.updater = updater;
    }

    public abstract boolean isDisposed();

    public abstract void onStateChanged(boolean state);

    public void setTextField(@NotNull FilterTextField textField) {
        this.textField = textField;
        textField.addChangeListener(() -> {
            if (!updating && !isDisposed()) {
                selectedItem = null;
                onStateChanged(isActive());
            }
        });
        textField.text.addListener(SWT.DefaultSelection, e -> {
            // The cancel icon and Enter also raise DefaultSelection; only a click on the search
            // icon opens the drop-down.
            if (e.detail == SWT.ICON_SEARCH) {
                showItems(textField.text);
            }
        });
    }

    /**
     * The filter text, or null when the field is empty.
     */
    @Nullable
    public String getText() {
        String text = textField != null ? textField.getText() : "";
        return text.isEmpty() ? null : text;
    }

    public boolean isActive() {
        return getText() != null || selectedItem != null;
    }

    /**
     * Sets the text (null clears it), takes the focus when focus is true, and tells onStateChanged
     * only when notify is true.
     */
    public void setFilter(@Nullable String text, @Nullable Boolean focus, boolean notify) {
        selectedItem = null;
        if (textField != null) {
            updating = true;
            try {
                textField.setText(text != null ? text : "");
            }
            finally {
                updating = false;
            }
            // Focus is a Boolean, so null and false both leave the focus where it is.
            if (Boolean.TRUE.equals(focus)) {
                textField.text.setFocus();
            }
        }
        if (notify) {
            onStateChanged(isActive());
        }
    }

    public void setRowSource(@Nullable RowSource rowSource) {
        this.rowSource = rowSource;
    }

    @Nullable
    public RowSource getRowSource() {
        return rowSource;
    }

    @Nullable
    public FilterItem getSelectedItem() {
        return selectedItem;
    }

    private void showItems(@NotNull Text text) {
        List<FilterItem> items = new ArrayList<>();
        updater.update(items);
        if (items.isEmpty()) {
            return;
        }
        Menu menu = new Menu(text);
        // The menu is disposed on a later turn of the event loop, not inside its own Hide handler,
        // so each opening builds a fresh menu.
        menu.addListener(SWT.Hide, e -> text.getDisplay().asyncExec(menu::dispose));
        for (FilterItem item : items) {
            MenuItem menuItem = new MenuItem(menu, SWT.RADIO);
            menuItem.setText(item.toString());
            menuItem.setSelection(item == selectedItem);
            menuItem.addListener(SWT.Selection, e -> {
                // Radio items also fire Selection for the item losing its mark; checking
                // getSelection reacts only to the newly picked one.
                if (menuItem.getSelection()) {
                    selectedItem = item;
                    onStateChanged(true);
                }
            });
        }
        Point location = text.toDisplay(0, text.getSize().y);
        menu.setLocation(location);
        menu.setVisible(true);
    }
}
