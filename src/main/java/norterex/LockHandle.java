package norterex;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.jetbrains.annotations.NotNull;

/** A held file lock on an Agent storage lock file; closing releases the lock and closes its channel. */
final class LockHandle implements AutoCloseable {
    private final @NotNull FileChannel channel;
    private final @NotNull FileLock lock;

    LockHandle(@NotNull FileChannel channel, @NotNull FileLock lock) {
        this.channel = channel;
        this.lock = lock;
    }

    @Override
    public void close() throws IOException {
        try {
            lock.release();
        } finally {
            channel.close();
        }
    }
}
