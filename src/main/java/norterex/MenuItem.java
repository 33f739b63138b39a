package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/** Context menu items made in place. */
final class MenuItem {
    private MenuItem() {
    }

    /** A check item shown checked or not; choosing it hands the state it was shown with to the consumer. */
    @NotNull
    static Action2 create(@NotNull String text, boolean checked, @NotNull Consumer<Boolean> onSelect) {
        final Action2 item = new Action2(text) {
            @Override
            protected void execute() {
                onSelect.accept(isChecked());
            }
        };
        item.setCheckable(true);
        item.setChecked(checked);
        return item;
    }
}
