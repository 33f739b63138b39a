package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A menu described by action ids; {@link #fill} puts it into an SWT menu, where each item shows
 * and runs the action its context finds for the id.
 */
public final class Menu2 {
    private final String title;
    private final List<Item> items = new ArrayList<>();

    public Menu2(@NotNull String title) {
        this.title = title;
    }

    @NotNull
    public String getTitle() {
        return title;
    }

    @NotNull
    public ActionRegistry.Entry addAction(@NotNull Event2 id, @Nullable MenuContext context, @NotNull MenuFactory factory) {
        items.add(new Item(id, context, null, null));
        return entry(id, factory);
    }

    /** Adds an item with its own label instead of the registered one. */
    @NotNull
    public ActionRegistry.Entry addLabeledAction(@NotNull Event2 id, @NotNull String label, @NotNull MenuFactory factory) {
        items.add(new Item(id, null, label, null));
        return entry(id, factory);
    }

    public void addSeparator() {
        items.add(new Item(null, null, null, null));
    }

    /** Marks where the menu's owner puts items of its own. */
    public void addPlaceholder(@NotNull String name) {
        items.add(new Item(null, null, null, name));
    }

    /**
     * Puts the items into the SWT menu. Each item is enabled and checked as the action found
     * for its id when the menu shows, and runs that action when chosen.
     */
    public void fill(@NotNull Menu menu, @NotNull MenuContext context, @NotNull MenuFactory factory) {
        final List<Runnable> updates = new ArrayList<>();
        boolean separatorDue = false;
        for (Item item : items) {
            if (item.placeholder != null) {
                continue;
            }
            if (item.id == null) {
                separatorDue = menu.getItemCount() > 0;
                continue;
            }
            if (separatorDue) {
                new MenuItem(menu, SWT.SEPARATOR);
                separatorDue = false;
            }
            final MenuContext itemContext = item.context != null ? item.context : context;
            final Action2 initial = itemContext.getAction(item.id);
            final int style = initial == null || !initial.isCheckable() ? SWT.PUSH : initial.isRadio() ? SWT.RADIO : SWT.CHECK;
            final MenuItem menuItem = new MenuItem(menu, style);
            final ActionRegistry.Entry entry = factory.find(item.id);
            final String text = item.label != null ? item.label : entry != null ? entry.getLabel() : item.id.getActionId();
            final KeyStroke shortcut = entry != null ? entry.getShortcut() : null;
            if (shortcut != null) {
                menuItem.setAccelerator(shortcut.getAccelerator());
            }
            menuItem.setText(text);
            menuItem.addListener(SWT.Selection, e -> {
                final Action2 action = itemContext.getAction(item.id);
                if (action != null) {
                    action.run();
                }
            });
            updates.add(() -> {
                final Action2 action = itemContext.getAction(item.id);
                menuItem.setEnabled(action != null && action.isEnabled());
                if (style != SWT.PUSH) {
                    menuItem.setSelection(action != null && action.isChecked());
                }
            });
        }
        updates.forEach(Runnable::run);
        menu.addListener(SWT.Show, e -> updates.forEach(Runnable::run));
    }

    @NotNull
    private static ActionRegistry.Entry entry(@NotNull Event2 id, @NotNull MenuFactory factory) {
        final ActionRegistry.Entry entry = factory.find(id);
        return entry != null ? entry : factory.register(id, id.getActionId());
    }

    private record Item(@Nullable Event2 id, @Nullable MenuContext context, @Nullable String label, @Nullable String placeholder) {
    }
}
