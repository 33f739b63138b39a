package norterex;

import org.jetbrains.annotations.NotNull;

/** Takes the merge result of a merge panel when it is saved. */
public interface PanelContentHandler {
    void save(@NotNull String mergedText) throws java.io.IOException;
}
