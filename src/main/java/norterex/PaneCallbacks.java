package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The listeners of one merge editor pane, shared by the pane and its options: caret moves, and redraws when an option changes. */
public final class PaneCallbacks {
    private final List<CaretMoveListener> caretListeners = new ArrayList<>();
    @Nullable
    private Runnable onChange;

    void addCaretListener(@NotNull CaretMoveListener listener) {
        caretListeners.add(listener);
    }

    void caretMoved(int line, int column, int offset) {
        for (CaretMoveListener listener : List.copyOf(caretListeners)) {
            listener.caretMoved(line, column, offset);
        }
    }

    void setOnChange(@NotNull Runnable onChange) {
        this.onChange = onChange;
    }

    void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }
}
