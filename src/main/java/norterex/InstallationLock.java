package norterex;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The lock on a file that only one installer of an installation may hold; it is kept until the process ends. The lock
 * file itself is no part of the installation and is skipped when the installation is scanned.
 */
public final class InstallationLock {
    @NotNull
    private final Path lockPath;
    @Nullable
    private FileLock lock;

    public InstallationLock(@NotNull Path lockPath) {
        this.lockPath = lockPath;
    }

    @NotNull
    public Path getLockPath() {
        return lockPath;
    }

    /** Whether this lock holds the file now (it may have held it before); false while another holds it. */
    public synchronized boolean tryAcquire() {
        if (lock != null && lock.isValid()) {
            return true;
        }
        try {
            Files.createDirectories(lockPath.getParent());
            final FileChannel channel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            try {
                lock = channel.tryLock();
            }
            catch (IOException | OverlappingFileLockException e) {
                channel.close();
                throw e;
            }
            if (lock == null) {
                channel.close();
            }
            return lock != null;
        }
        catch (IOException | OverlappingFileLockException e) {
            return false;
        }
    }
}
