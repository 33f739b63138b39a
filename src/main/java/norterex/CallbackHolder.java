package norterex;

import java.util.function.ObjIntConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The commit table's viewport: its rows, its top row and the note of its scroll position. */
public interface CallbackHolder {
    /** Called with the source and the new top row when the table scrolls. */
    void addRefListener(@NotNull ObjIntConsumer<Object> listener);

    int getViewportTop();

    int getViewportRows();

    int getViewHeight();

    /** The log columns the table shows (their author column settings). */
    @NotNull
    LogColumnConfig getBaseSettings();

    @Nullable
    NoteEntry getNoteValue();
}
