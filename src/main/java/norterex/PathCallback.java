package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Told the folder of a repository once it is there (CloneOpener: the new clone's folder). */
@FunctionalInterface
interface PathCallback {
    void accept(@NotNull Path path);
}
