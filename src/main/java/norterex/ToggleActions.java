package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/** Menu items that switch an option on or off. */
public final class ToggleActions {
    private ToggleActions() {
    }

    /** A check item shown with {@code checked}; choosing it hands {@code onToggle} the state it had before. */
    public static @NotNull Action2 create(@NotNull String text, boolean checked, @NotNull Consumer<Boolean> onToggle) {
        Action2 action = new Action2(text) {
            @Override
            protected void execute() {
                onToggle.accept(isChecked());
            }
        };
        action.setCheckable(true);
        action.setChecked(checked);
        return action;
    }
}
