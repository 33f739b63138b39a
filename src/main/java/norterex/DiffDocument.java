package norterex;

import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.merge.ChangeBlock;
import norterex.merge.LineMapping;

/** A pane of the merge editor as change appliers and line edits see it: its text widget, lines and change blocks. */
public interface DiffDocument {
    @NotNull
    StyledText getTextWidget();

    boolean isEditable();

    boolean isEnabled();

    @NotNull
    PaneOptions getOptions();

    @NotNull
    LineMapping getMapping();

    /** The pane's next change block after the given one, else null. */
    @Nullable
    ChangeBlock getNextChange(@NotNull ChangeBlock block);

    void setCurrentBlock(@Nullable ChangeBlock block);

    void requestFocus();

    /** The lines [start, end). */
    @NotNull
    String[] getLines(int start, int end);

    int getLineCount();

    /** The line's text; a negative index counts from the end. */
    @NotNull
    String getLine(int line);
}
