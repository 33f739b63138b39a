/*
 * Hands out one shared LayoutData per repository from a single process-wide registry, keyed by the
 * repository's common directory.
 */
package norterex;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The shared data of each repository, by common directory.
 */
public final class ContextRegistry {
    private static final ContextRegistry INSTANCE = new ContextRegistry();

    private final Map<Path, LayoutData> data = new HashMap<>();

    @NotNull
    public static ContextRegistry getInstance() {
        return INSTANCE;
    }

    @NotNull
    public synchronized LayoutData get(@NotNull RepositoryLayout layout) {
        // The key is absolute and normalized, so two layouts naming one common directory
        // differently share an entry; synchronization creates it once.
        return data.computeIfAbsent(layout.getCommonDir().toAbsolutePath().normalize(), dir -> new LayoutData(layout));
    }
}
