package norterex;

import org.jetbrains.annotations.NotNull;

/** Shows a view's status title. */
public interface StatusSink {
    void setText(@NotNull String text);
}
