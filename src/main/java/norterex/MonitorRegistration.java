package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A watch of one folder on a {@link FileMonitor2}; disposing it ends the watch. */
public final class MonitorRegistration {
    @NotNull
    private final FileMonitor2 monitor;
    @NotNull
    private final Path path;
    @NotNull
    private final MonitorListener listener;

    public MonitorRegistration(@NotNull FileMonitor2 monitor, @NotNull Path path, @NotNull MonitorListener listener) {
        this.monitor = monitor;
        this.path = path;
        this.listener = listener;
    }

    public void dispose() throws IOException {
        monitor.unwatch(path, listener);
    }

    /**
     * Where a change of {@code changed} lies for a watch of {@code root}: its path below the root, {@code whole} when the
     * root lies below (or is) the changed folder, null when the change is outside the root.
     */
    @Nullable
    public static RelativePath getRelativePath(@NotNull Path root, @NotNull Path changed, @NotNull RelativePath whole) {
        final Path r = root.toAbsolutePath().normalize();
        final Path c = changed.toAbsolutePath().normalize();
        if (r.startsWith(c)) {
            return whole;
        }
        return PathRelations.getRelativePath(r, c);
    }
}
