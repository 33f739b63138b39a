/*
 * Serializes access to an agent storage directory across threads and processes, keyed by the path
 * of its _LOCK file. Inside the JVM a reference-counted ReentrantLock per path queues threads; an
 * OS file lock on _LOCK then excludes other processes. A thread-local hold count lets a thread
 * that already owns both locks re-enter without taking them again.
 */
package norterex;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AgentStorageLock {
  private static final RelativePath ROOT_MARKER = RelativePath.ROOT;
  private static final RelativePath LOCK_MARKER = RelativePath.of("_LOCK");
  /**
   * Entries exist only while some thread is acquiring or holding them; refCount is tracked under
   * this map's monitor.
   */
  private static final @NotNull Map<Path, LockEntry> lockEntries = new HashMap<>();
  // Per-thread hold counts, so a thread already holding the lock can re-enter.
  private static final @NotNull ThreadLocal<Map<Path, LockHold>> holdsByPath =
      ThreadLocal.withInitial(HashMap::new);

  static void runExclusive(@NotNull AgentFileSystem fileSystem, @NotNull IoRunnable action)
      throws IOException {
    callExclusive(fileSystem, () -> {
      action.run();
      return null;
    });
  }

  static void runIfPresent(@NotNull AgentFileSystem fileSystem, @NotNull IoRunnable action)
      throws IOException {
    callIfPresent(fileSystem, () -> {
      action.run();
      return null;
    });
  }

  static <T> @Nullable T callExclusive(
      @NotNull AgentFileSystem fileSystem,
      @NotNull IoCallable<T> action
  ) throws IOException {
    var lockPath = lockPathOf(fileSystem);
    Map<Path, LockHold> holds = holdsByPath.get();
    // A hold here means this thread already owns both locks, so it only bumps the count and runs
    // the action.
    LockHold activeHold = holds.get(lockPath);
    if (activeHold != null) {
      activeHold.count++;
      try {
        return action.call();
      } finally {
        releaseHold(lockPath, holds, activeHold);
      }
    }
    // The in-process lock comes first, so threads of this JVM queue on the ReentrantLock and only
    // one at a time polls the file.
    LockEntry entry = acquireEntry(lockPath);
    entry.lock.lock();
    try (var ignored = acquireLock(fileSystem, lockPath)) {
      LockHold hold = new LockHold();
      holds.put(lockPath, hold);
      try {
        return action.call();
      } finally {
        releaseHold(lockPath, holds, hold);
      }
    } finally {
      entry.lock.unlock();
      releaseEntry(lockPath, entry);
    }
  }

  static <T> @Nullable T callIfPresent(
      @NotNull AgentFileSystem fileSystem,
      @NotNull IoCallable<T> action
  ) throws IOException {
    // A missing root returns null without creating _LOCK; a NoSuchFileException from locking or
    // from the action also becomes null.
    if (!fileSystem.exists(ROOT_MARKER)) {
      return null;
    }
    try {
      return callExclusive(fileSystem, action);
    } catch (NoSuchFileException ignored) {
      return null;
    }
  }

  static void deleteExclusive(
      @NotNull AgentFileSystem fileSystem,
      @NotNull TimestampedAction beforeDelete,
      @Nullable IoRunnable afterDelete
  ) throws IOException {
    var lockPath = lockPathOf(fileSystem);
    Map<Path, LockHold> holds = holdsByPath.get();
    // Deleting while this thread holds the lock is rejected with an IOException.
    if (holds.containsKey(lockPath)) {
      throw new IOException("Nested Agent storage deletion is not supported: " + fileSystem.getRoot());
    }
    if (!fileSystem.exists(ROOT_MARKER)) {
      return;
    }
    LockEntry entry = acquireEntry(lockPath);
    entry.lock.lock();
    try {
      // Existence is checked again after waiting on the in-process lock, since another thread may
      // have deleted the storage meanwhile.
      if (!fileSystem.exists(ROOT_MARKER)) {
        return;
      }
      // The root's modification time is read before the file lock opens _LOCK, and beforeDelete
      // receives it.
      long timestamp = fileSystem.readAttributes(ROOT_MARKER).lastModifiedTime().toMillis();
      try (var ignored = acquireLock(fileSystem, lockPath)) {
        LockHold hold = new LockHold();
        holds.put(lockPath, hold);
        try {
          beforeDelete.run(timestamp);
        } finally {
          releaseHold(lockPath, holds, hold);
        }
      }
      // The file lock is already released here, but the in-process lock still blocks this JVM's
      // threads while _LOCK, the afterDelete hook and the root are removed in that order.
      fileSystem.delete(LOCK_MARKER);
      if (afterDelete != null) {
        afterDelete.run();
      }
      fileSystem.deleteRoot();
    } finally {
      entry.lock.unlock();
      releaseEntry(lockPath, entry);
    }
  }

  private static @NotNull Path lockPathOf(@NotNull AgentFileSystem fileSystem) throws IOException {
    if (fileSystem.getRoot().getFileName() == null) {
      throw new IOException("Invalid Agent conversation path: " + fileSystem.getRoot());
    }
    return fileSystem.resolvePath(LOCK_MARKER);
  }

  private static @NotNull LockHandle acquireLock(
      @NotNull AgentFileSystem fileSystem,
      @NotNull Path lockPath
  ) throws IOException {
    // The file lock may be held elsewhere; retry after a short pause until it is free.
    while (true) {
      FileChannel channel = openLockChannel(fileSystem);
      try {
        // A null lock means the file is busy; the channel is closed before pausing, so each
        // attempt opens a fresh one.
        FileLock lock = tryLock(channel);
        if (lock != null) {
          return new LockHandle(channel, lock);
        }
      } catch (IOException e) {
        try {
          channel.close();
        } catch (IOException closeError) {
          e.addSuppressed(closeError);
        }
        throw e;
      }
      channel.close();
      pauseBeforeRetry(lockPath);
    }
  }

  /**
   * An overlap within this JVM is reported as null, so acquireLock retries instead of failing.
   */
  private static @Nullable FileLock tryLock(@NotNull FileChannel channel) throws IOException {
    try {
      return channel.tryLock();
    } catch (OverlappingFileLockException ignored) {
      return null;
    }
  }

  private static @NotNull FileChannel openLockChannel(@NotNull AgentFileSystem fileSystem) throws IOException {
    return fileSystem.openChannel(LOCK_MARKER, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
  }

  /**
   * Creates the entry on first use and counts each caller, so releaseEntry drops it when the last
   * user leaves.
   */
  private static @NotNull LockEntry acquireEntry(@NotNull Path lockPath) {
    synchronized (lockEntries) {
      LockEntry entry = lockEntries.get(lockPath);
      if (entry == null) {
        entry = new LockEntry();
        lockEntries.put(lockPath, entry);
      }
      entry.refCount++;
      return entry;
    }
  }

  private static void releaseEntry(@NotNull Path lockPath, @NotNull LockEntry entry) {
    synchronized (lockEntries) {
      entry.refCount--;
      if (entry.refCount == 0) {
        lockEntries.remove(lockPath);
      }
    }
  }

  /**
   * An interrupt restores the thread's flag and ends the wait as an InterruptedIOException.
   */
  private static void pauseBeforeRetry(@NotNull Path lockPath) throws InterruptedIOException {
    try {
      Thread.sleep(5);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted while waiting for Agent storage lock: " + lockPath);
    }
  }

  private static void releaseHold(
      @NotNull Path lockPath,
      @NotNull Map<Path, LockHold> holds,
      @NotNull LockHold hold
  ) {
    hold.count--;
    // At zero the path is dropped, and an empty map is removed from the ThreadLocal entirely.
    if (hold.count == 0) {
      holds.remove(lockPath);
      if (holds.isEmpty()) {
        holdsByPath.remove();
      }
    }
  }
}
