package norterex;

import org.jetbrains.annotations.NotNull;

/** The text of a merge editor pane, to load it and to read the result. */
public interface DocumentSource {
    @NotNull
    String getText();

    void setText(@NotNull String text);
}
