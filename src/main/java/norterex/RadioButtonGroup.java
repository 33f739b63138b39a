package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Radio buttons that exclude each other, wherever they are laid out; told when another one is chosen. */
public final class RadioButtonGroup {
    private final List<RadioButton> buttons = new ArrayList<>();
    private final List<Runnable> listeners = new ArrayList<>();

    void add(@NotNull RadioButton button) {
        buttons.add(button);
        if (buttons.size() == 1) {
            button.getControl().setSelection(true);
        }
    }

    void select(@NotNull RadioButton selected) {
        for (RadioButton button : buttons) {
            button.getControl().setSelection(button == selected);
        }
        listeners.forEach(Runnable::run);
    }

    public void addSelectionListener(@NotNull Runnable listener) {
        listeners.add(listener);
    }
}
