package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Listens to a menu's actions: told when they change, when the menu's default is chosen and when one of its items is
 * chosen, by the action id of the item. A listener overrides the hooks it follows.
 */
public abstract class AbstractListener {
    /** The menu's actions changed. */
    protected void actionsChanged() {
    }

    /** The menu's default was chosen. */
    protected void run() {
    }

    /** The item of the given action id was chosen. */
    protected abstract void actionPerformed(@NotNull Event2 event);
}
