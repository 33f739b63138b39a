package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A context menu described by action ids while a {@link MenuProvider} builds it; {@link #fill} puts the actions the
 * window has for the ids into the menu, those shown for the selection only.
 */
public final class ContextMenuItems {
    private static final Object SEPARATOR = new Object();

    @NotNull
    private final String title;
    // action ids, submenus and separators, in menu order
    private final List<Object> items = new ArrayList<>();

    public ContextMenuItems() {
        this("");
    }

    private ContextMenuItems(@NotNull String title) {
        this.title = title;
    }

    public void add(@NotNull Event2 id) {
        items.add(id);
    }

    public void addSeparator() {
        items.add(SEPARATOR);
    }

    /** A submenu under the given title; it shows where {@link #addSubmenu} puts it. */
    @NotNull
    public ContextMenuItems createSubmenu(@NotNull String title) {
        return new ContextMenuItems(title);
    }

    public void addSubmenu(@NotNull ContextMenuItems submenu) {
        items.add(submenu);
    }

    /** Puts the visible actions the context has for the ids into the sink; a submenu with none of them is left out. */
    public void fill(@NotNull ActionSink sink, @NotNull MenuContext context) {
        for (Object item : items) {
            if (item == SEPARATOR) {
                sink.addSeparator();
            } else if (item instanceof ContextMenuItems submenu) {
                if (submenu.hasVisibleAction(context)) {
                    submenu.fill(sink.addSubmenu(submenu.title), context);
                }
            } else {
                final Action2 action = context.getAction((Event2) item);
                if (action != null && action.isVisible()) {
                    sink.add(action);
                }
            }
        }
    }

    private boolean hasVisibleAction(@NotNull MenuContext context) {
        for (Object item : items) {
            if (item instanceof ContextMenuItems submenu ? submenu.hasVisibleAction(context)
                    : item instanceof Event2 id && context.getAction(id) != null && context.getAction(id).isVisible()) {
                return true;
            }
        }
        return false;
    }
}
