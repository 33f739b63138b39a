package norterex;

import org.jetbrains.annotations.NotNull;

/** Shows a view's status title. */
public interface StatusSink {
    void setText(@NotNull String text);

    /** The changes view's name (ChangesViewBase) for setText. */
    default void setStatus(@NotNull String text) {
        setText(text);
    }
}
