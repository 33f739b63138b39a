package norterex;

import org.jetbrains.annotations.NotNull;

/** Menu items made from a text and what choosing them does. */
public final class MenuItemFactory {
    private MenuItemFactory() {
    }

    /** A check item shown ticked as given; choosing it runs the runnable. */
    @NotNull
    public static Action2 createCheckItem(@NotNull String text, boolean checked, @NotNull Runnable runnable) {
        final Action2 action = Action2.create(text, runnable);
        action.setCheckable(true);
        action.setChecked(checked);
        return action;
    }
}
