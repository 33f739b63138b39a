package norterex;

import java.nio.file.Path;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A file or folder of a repository: the repository it lies in and its path there. */
public interface TreeKey {
    @NotNull
    ObjectReader getReader();

    @NotNull
    RelativePath getPath();

    /** The file's or folder's name; for the top folder, the repository's. */
    @NotNull
    default String getName() {
        final Path file = TreeKey.resolve(this).getFileName();
        return file != null ? file.toString() : getReader().getPath().toString();
    }

    /** Whether both keys name the same path of the same repository. */
    static boolean equivalent(@Nullable TreeKey first, @Nullable TreeKey second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.getReader().getPath().equals(second.getReader().getPath()) && first.getPath().equals(second.getPath());
    }

    /** The file the key names. */
    @NotNull
    static Path resolve(@NotNull TreeKey key) {
        return RelativePath.resolveIn(key.getReader().getPath(), key.getPath());
    }

    @NotNull
    static RelativePath toRelativePath(@NotNull TreeKey key) {
        return key.getPath();
    }

    /** The key's path below its repository's working tree, '/'-separated ("" for the top folder). */
    @NotNull
    default String getRelativePath() {
        return getPath().getPath();
    }

    /** The path as the repository that holds the key names it: keys lie in the repository they are read from, so the relative path. */
    @NotNull
    default String getRepositoryPath() {
        return getRelativePath();
    }

    /** The absolute path of the file or folder the key names. */
    @NotNull
    static String toFullPath(@NotNull TreeKey key) {
        return resolve(key).toString();
    }
}
