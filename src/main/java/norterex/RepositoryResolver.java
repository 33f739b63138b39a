package norterex;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The known repositories as the main windows see them: found by the path of their working tree, and told which of
 * them a window opens or closes; its listeners hear of each such update.
 */
public final class RepositoryResolver {
    @NotNull private final RepoMap repositories;
    private final Map<Repository5, Set<TabMode>> openIn = new HashMap<>();
    private final List<RepositoryListener> listeners = new CopyOnWriteArrayList<>();

    public RepositoryResolver(@NotNull RepoMap repositories) {
        this.repositories = repositories;
    }

    /** The known repository whose working tree is at the path, or null. */
    @Nullable
    public Repository5 findRepository(@Nullable Path path) {
        return repositories.get(path);
    }

    /** Forgets the known repository (Repository > Remove); the listeners hear of it. */
    public void removeRepository(@NotNull Repository5 repository) {
        repositories.remove(repository);
        for (RepositoryListener listener : listeners) {
            listener.onRepositoryRemoved(repository);
        }
    }

    public void addListener(@NotNull RepositoryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NotNull RepositoryListener listener) {
        listeners.remove(listener);
    }

    /**
     * The repositories were opened in (or closed from) a window of the type; the listeners get them with the
     * repositories now open in any window.
     */
    public void updateRepositories(@NotNull Set repositories, @NotNull TabMode windowType, boolean opened) {
        if (repositories.isEmpty()) {
            return;
        }
        final Set<Repository5> open;
        synchronized (openIn) {
            for (Repository5 repository : (Set<Repository5>) repositories) {
                final Set<TabMode> windows = openIn.computeIfAbsent(repository, r -> EnumSet.noneOf(TabMode.class));
                if (opened) {
                    windows.add(windowType);
                } else {
                    windows.remove(windowType);
                    if (windows.isEmpty()) {
                        openIn.remove(repository);
                    }
                }
            }
            open = new HashSet<>(openIn.keySet());
        }
        for (RepositoryListener listener : listeners) {
            listener.onRepositoriesUpdated(repositories, List.of(), open);
        }
    }
}
