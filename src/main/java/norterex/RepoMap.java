package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The repositories known to the program, by the path of their working tree, in the order they became known. */
public final class RepoMap {
    private final Map<Path, Repository5> repositories = new LinkedHashMap<>();

    /** The known repository at the path, or null. */
    @Nullable
    public synchronized Repository5 get(@Nullable Path path) {
        return path != null ? repositories.get(path) : null;
    }

    /** Adds the known repositories of the paths to {@code result} and returns it. */
    @NotNull
    public synchronized Set get(@NotNull Collection paths, @NotNull Set result) {
        for (Path path : (Collection<Path>) paths) {
            final Repository5 repository = repositories.get(path);
            if (repository != null) {
                result.add(repository);
            }
        }
        return result;
    }

    @NotNull
    public synchronized List<Repository5> getKeys() {
        return new ArrayList<>(repositories.values());
    }

    /** The known repository at the repository's path, after adding this one if none was. */
    @NotNull
    synchronized Repository5 add(@NotNull Repository5 repository) {
        return repositories.computeIfAbsent(repository.getPath(), p -> repository);
    }

    /** The repository is no longer known. */
    synchronized void remove(@NotNull Repository5 repository) {
        repositories.remove(repository.getPath(), repository);
    }
}
