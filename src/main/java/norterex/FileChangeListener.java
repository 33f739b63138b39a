package norterex;

import org.jetbrains.annotations.NotNull;

/** Told of a path below a watched root that changed, with the scope of the change and when it was seen. */
public interface FileChangeListener {
    void fileChanged(@NotNull RelativePath relativePath, @NotNull WatchScope watchScope, long timeStamp);
}
