package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Told by {@link FileTreeWalker} before it lists a directory and after it read an entry that is no directory. */
interface WalkHooks {
    WalkHooks NONE = new WalkHooks() {
    };

    default void onBeforeList(@NotNull Path dir) {
    }

    default void onEntryRead(@NotNull Path entry) {
    }
}
