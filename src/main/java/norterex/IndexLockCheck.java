package norterex;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The notice that a repository's index is locked, shown while the lock file is there. */
final class IndexLockCheck extends Notification {
    @NotNull
    private final Path lockPath;

    IndexLockCheck(@NotNull MainFrameController controller, @NotNull String typeId, @NotNull String key, @NotNull String title,
                   @NotNull String message, @NotNull Severity severity, @Nullable Image icon, boolean closeable,
                   @NotNull Notifier notifier, @NotNull Path lockPath) {
        super(typeId, key, title, message, severity, icon, closeable, notifier);
        this.lockPath = lockPath;
    }

    /** Shows the notice if the index is still locked. */
    void run() {
        if (Files.isRegularFile(lockPath)) {
            show();
        }
    }
}
