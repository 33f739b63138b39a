package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A menu described by action ids; {@link #fill} puts it into an SWT menu, where each item shows
 * and runs the action its context finds for the id.
 */
public final class Menu2 {
    private final String title;
    private final List<Item> items = new ArrayList<>();
    private final List<AbstractListener> listeners = new ArrayList<>();

    public Menu2(@NotNull String title) {
        this.title = title;
    }

    @NotNull
    public String getTitle() {
        return title;
    }

    @NotNull
    public ActionRegistry.Entry addAction(@NotNull Event2 id, @Nullable MenuContext context, @NotNull MenuFactory factory) {
        items.add(new Item(id, context, null, null, null, factory));
        return entry(id, factory);
    }

    /** Adds an item with its own label instead of the registered one. */
    @NotNull
    public ActionRegistry.Entry addLabeledAction(@NotNull Event2 id, @NotNull String label, @NotNull MenuFactory factory) {
        items.add(new Item(id, null, label, null, null, factory));
        return entry(id, factory);
    }

    /** Adds a submenu, shown as a cascading item with the submenu's title. */
    public void add(@NotNull Menu2 submenu) {
        items.add(new Item(null, null, null, null, submenu, null));
    }

    public void addSeparator() {
        items.add(new Item(null, null, null, null, null, null));
    }

    /** Adds a submenu of the radio items registered under the ids (those the context has an action for) to a menu being filled. */
    public static void addRadioSubmenu(@NotNull String title, @NotNull ActionSink menu, @NotNull MenuContext context, @NotNull Event2... ids) {
        final List<Action2> actions = new ArrayList<>();
        for (Event2 id : ids) {
            final Action2 action = context.getAction(id);
            if (action != null) {
                actions.add(action);
            }
        }
        menu.addSubmenu(title, actions.toArray(new Action2[0]));
    }

    /** Tells the listener of each item chosen in the menu, instead of running its action. */
    public void addListener(@NotNull AbstractListener listener) {
        listeners.add(listener);
    }

    /** Marks where the menu's owner puts items of its own. */
    public void addPlaceholder(@NotNull String name) {
        items.add(new Item(null, null, null, name, null, null));
    }

    /** The ids of the menu's items and its submenus' items, in menu order. */
    @NotNull
    public List<Event2> getActionIds() {
        final List<Event2> ids = new ArrayList<>();
        for (Item item : items) {
            if (item.id != null) {
                ids.add(item.id);
            } else if (item.submenu != null) {
                ids.addAll(item.submenu.getActionIds());
            }
        }
        return ids;
    }

    /**
     * Puts the items into the SWT menu, with the labels and shortcuts the factory has for their ids. Each item is
     * enabled and checked as the action found for its id when the menu shows, and runs that action when chosen; an
     * item without an action is disabled. Placeholders stay empty.
     */
    public void fill(@NotNull Menu menu, @NotNull MenuContext context, @NotNull MenuFactory factory) {
        fill(menu, context, factory, new PlaceholderMap());
    }

    /**
     * As above, with the labels and shortcuts of the factory each item was added with; a placeholder gets the items
     * its owner put into the placeholders under its name, anew each time the menu shows.
     */
    public void fill(@NotNull Menu menu, @NotNull MenuContext context, @NotNull PlaceholderMap placeholders) {
        fill(menu, context, null, placeholders);
    }

    private void fill(@NotNull Menu menu, @NotNull MenuContext context, @Nullable MenuFactory factory, @NotNull PlaceholderMap placeholders) {
        final List<Runnable> updates = new ArrayList<>();
        boolean separatorDue = false;
        for (Item item : items) {
            if (item.placeholder != null) {
                final Action filler = placeholders.get(item.placeholder);
                if (filler != null) {
                    updates.add(fillPlaceholder(menu, filler, separatorDue));
                    separatorDue = false;
                }
                continue;
            }
            if (item.id == null && item.submenu == null) {
                separatorDue = menu.getItemCount() > 0;
                continue;
            }
            if (separatorDue) {
                new MenuItem(menu, SWT.SEPARATOR);
                separatorDue = false;
            }
            if (item.submenu != null) {
                final MenuItem cascade = new MenuItem(menu, SWT.CASCADE);
                cascade.setText(item.submenu.getTitle());
                final Menu submenu = new Menu(cascade);
                cascade.setMenu(submenu);
                item.submenu.fill(submenu, context, factory, placeholders);
                continue;
            }
            final MenuContext itemContext = item.context != null ? item.context : context;
            final Action2 initial = itemContext.getAction(item.id);
            final int style = initial == null || !initial.isCheckable() ? SWT.PUSH : initial.isRadio() ? SWT.RADIO : SWT.CHECK;
            final MenuItem menuItem = new MenuItem(menu, style);
            final ActionRegistry.Entry entry = (factory != null ? factory : item.factory).find(item.id);
            final String text = item.label != null ? item.label : entry != null ? entry.getLabel() : item.id.getActionId();
            final KeyStroke shortcut = entry != null ? entry.getShortcut() : null;
            if (shortcut != null) {
                menuItem.setAccelerator(shortcut.getAccelerator());
            }
            menuItem.setText(text);
            menuItem.addListener(SWT.Selection, e -> {
                // choosing a radio item also deselects the one chosen before: only the chosen one runs
                if (style != SWT.RADIO || menuItem.getSelection()) {
                    run(itemContext, item.id);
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

    /**
     * Puts the items with a toolbar look into the toolbar: a button with the registered toolbar label, image and
     * description for each, enabled and checked as its action is, read again whenever that action changes.
     */
    public void fillToolBar(@NotNull ToolBar toolBar, @NotNull MenuContext context) {
        boolean separatorDue = false;
        for (Item item : items) {
            if (item.id == null) {
                separatorDue = item.submenu == null && toolBar.getItemCount() > 0;
                continue;
            }
            final ActionRegistry.Entry entry = item.factory.find(item.id);
            if (entry == null || entry.getToolbarImage() == null) {
                continue;
            }
            if (separatorDue) {
                new ToolItem(toolBar, SWT.SEPARATOR);
                separatorDue = false;
            }
            final MenuContext itemContext = item.context != null ? item.context : context;
            final Action2 initial = itemContext.getAction(item.id);
            final int style = initial == null || !initial.isCheckable() ? SWT.PUSH : initial.isRadio() ? SWT.RADIO : SWT.CHECK;
            final ToolItem toolItem = new ToolItem(toolBar, style);
            toolItem.setText(entry.getToolbarLabel());
            toolItem.setImage(entry.getToolbarImage());
            toolItem.setToolTipText(entry.getDescription());
            toolItem.addListener(SWT.Selection, e -> {
                if (style != SWT.RADIO || toolItem.getSelection()) {
                    run(itemContext, item.id);
                }
            });
            final Runnable update = () -> {
                final Action2 action = itemContext.getAction(item.id);
                toolItem.setEnabled(action != null && action.isEnabled());
                if (style != SWT.PUSH) {
                    toolItem.setSelection(action != null && action.isChecked());
                }
            };
            update.run();
            if (initial != null) {
                final EnabledListener listener = property -> {
                    if (!toolItem.isDisposed()) {
                        update.run();
                    }
                };
                initial.addListener(listener);
                toolItem.addListener(SWT.Dispose, e -> initial.removeListener(listener));
            }
        }
    }

    // a menu with listeners leaves its chosen items to them (they forward them to their sinks)
    private void run(@NotNull MenuContext context, @NotNull Event2 id) {
        if (!listeners.isEmpty()) {
            List.copyOf(listeners).forEach(listener -> listener.actionPerformed(id));
            return;
        }
        final Action2 action = context.getAction(id);
        if (action != null) {
            action.run();
        }
    }

    // the placeholder's items go to the menu's end (where the placeholders stand), after a separator if one is due
    // and there are items; they are made anew each time the menu shows
    @NotNull
    private static Runnable fillPlaceholder(@NotNull Menu menu, @NotNull Action filler, boolean separated) {
        final List<MenuItem> filled = new ArrayList<>();
        return () -> {
            filled.forEach(MenuItem::dispose);
            filled.clear();
            final int before = menu.getItemCount();
            final ActionSink sink = new ActionSink(true, menu);
            if (separated) {
                sink.addSeparator();
            }
            final int separators = menu.getItemCount() - before;
            filler.fillMenu(sink);
            if (menu.getItemCount() == before + separators) {
                // nothing to show: no separator either
                for (int i = menu.getItemCount() - 1; i >= before; i--) {
                    menu.getItem(i).dispose();
                }
                return;
            }
            for (int i = before; i < menu.getItemCount(); i++) {
                filled.add(menu.getItem(i));
            }
        };
    }

    @NotNull
    private static ActionRegistry.Entry entry(@NotNull Event2 id, @NotNull MenuFactory factory) {
        final ActionRegistry.Entry entry = factory.find(id);
        return entry != null ? entry : factory.register(id, id.getActionId());
    }

    // an action item knows the factory it was added with: its label, shortcut and toolbar look are found there
    private record Item(@Nullable Event2 id, @Nullable MenuContext context, @Nullable String label,
                        @Nullable String placeholder, @Nullable Menu2 submenu, @Nullable MenuFactory factory) {
    }
}
