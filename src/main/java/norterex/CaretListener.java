package norterex;

/** Told where the caret moved to: its line, column and text offset. */
public interface CaretListener {
    void caretMoved(int line, int column, int offset);
}
