package norterex;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** A text the changes view reads and selects in: its lines and offsets, the selection, the caret line. */
public interface TextView {
    int getLineCount();

    String getLine(int lineIndex);

    int getCharCount();

    /** -1 for an offset outside the text. */
    int getLineAtOffset(int offset);

    /** The line count maps to the character count; -1 for a line outside the text. */
    int getOffsetAtLine(int lineIndex);

    Point getSelection();

    String getSelectionText();

    /** Selects [start, end) and reveals it. */
    void setSelectionRange(int start, int end);

    void clearSelection();

    void setCaretLine(int lineIndex);

    @NotNull
    Control getControl();
}
