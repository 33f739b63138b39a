package norterex;

import java.util.function.Supplier;

/** Keeps a pane's caret on its line while lines are inserted or deleted above it. */
final class CaretLineTracker {
    private final Supplier<? extends AbstractTextPane> pane;

    CaretLineTracker(Supplier<? extends AbstractTextPane> pane) {
        this.pane = pane;
    }

    void insert(int line) {
        final AbstractTextPane target = pane.get();
        final int caret = target.getCaretLine();
        if (line <= caret) {
            target.setCaretLine(caret + 1);
        }
    }

    void delete(int line) {
        final AbstractTextPane target = pane.get();
        final int caret = target.getCaretLine();
        if (line < caret) {
            target.setCaretLine(caret - 1);
        }
    }
}
