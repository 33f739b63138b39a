package norterex;

/** Told when the caret of a merge editor pane moved: its line, column and text offset. */
@FunctionalInterface
public interface CaretMoveListener {
    void caretMoved(int line, int column, int offset);
}
