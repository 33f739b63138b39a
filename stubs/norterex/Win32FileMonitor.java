/*
 * Stand-in for the Windows file monitor, which watches through native Win32 calls that are not
 * rebuilt here: it offers no monitor, so FileMonitor2 runs without a backend on Windows (no change
 * events; refreshes on demand still work).
 */
package norterex;

import java.nio.file.Path;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.Nullable;

final class Win32FileMonitor {
    private Win32FileMonitor() {
    }

    @Nullable
    static FileMonitor create(@Nullable Path resources, Executor executor, String name) {
        return null;
    }
}
