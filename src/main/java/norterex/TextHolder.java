package norterex;

import org.jetbrains.annotations.Nullable;

/** Shows a log's loading text. */
public interface TextHolder {
    void setText(@Nullable String text);
}
