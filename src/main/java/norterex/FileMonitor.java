package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The platform part of {@link FileMonitor2}: watches directory trees and reports their changes.
 */
public interface FileMonitor {
    boolean addWatch(@NotNull Path path, @Nullable Path triggerRoot) throws IOException;

    void removeWatch(@NotNull Path path);

    /** Places a trigger file whose change event releases {@code target} once the events before it have been reported. */
    boolean addTrigger(@NotNull MonitorTarget target) throws IOException;

    /**
     * Waits for changes; the result holds the {@link FileEvent}s and the {@link LockTrigger}s that came in,
     * or is null if the monitor can't report any.
     */
    @Nullable
    ChangeBatch waitForPendingChanges() throws IOException;

    int getPendingTriggerCount();

    void dispose() throws IOException;

    void logWatches();
}
