/*
 * Maintains a numeric version marker inside agent storage under AgentStorageLock. Migration skips
 * absent storage, stamps version 1 where no marker exists, and rejects any other stored version;
 * initialize writes the marker unconditionally. A new marker's modification time is copied from
 * the later of the _CREATED and _UPDATED markers when either exists.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.FileTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentStorageVersion {
  private static final int CURRENT_VERSION = 1;

  private static final RelativePath ACTIVE_MARKER = RelativePath.ROOT;
  private static final RelativePath VERSION_MARKER = RelativePath.of("_VERSION");
  private static final RelativePath CREATED_MARKER = RelativePath.of("_CREATED");
  private static final RelativePath UPDATED_MARKER = RelativePath.of("_UPDATED");

  static void migrateIfNeeded(@NotNull AgentFileSystem fileSystem) throws IOException {
    if (!fileSystem.exists(ACTIVE_MARKER)) {
      return;
    }
    // The root is checked again inside callIfPresent and checkVersion, because it can vanish
    // between this check and taking the lock.
    AgentStorageLock.runIfPresent(fileSystem, () -> checkVersion(fileSystem));
  }

  static void initialize(@NotNull AgentFileSystem fileSystem) throws IOException {
    AgentStorageLock.runExclusive(
        fileSystem,
        () -> writeVersion(fileSystem, CURRENT_VERSION, latestTimestamp(fileSystem))
    );
  }

  private static void checkVersion(@NotNull AgentFileSystem fileSystem) throws IOException {
    if (!fileSystem.exists(ACTIVE_MARKER)) {
      return;
    }
    if (!fileSystem.exists(VERSION_MARKER)) {
      writeVersion(fileSystem, CURRENT_VERSION, latestTimestamp(fileSystem));
      return;
    }
    int version = readVersion(fileSystem);
    if (version != CURRENT_VERSION) {
      throw new IOException("Unsupported Agent storage version " + version + ": " + fileSystem.getRoot());
    }
  }

  private static int readVersion(@NotNull AgentFileSystem fileSystem) throws IOException {
    if (!fileSystem.isRegularFile(VERSION_MARKER)) {
      throw new IOException("Invalid Agent storage version marker: " + fileSystem.resolvePath(VERSION_MARKER));
    }
    // The text is trimmed, so "1\n" reads as 1; non-numeric text makes parseInt throw
    // NumberFormatException, not IOException.
    return Integer.parseInt(fileSystem.readText(VERSION_MARKER, StandardCharsets.UTF_8).trim());
  }

  private static void writeVersion(
      @NotNull AgentFileSystem fileSystem,
      int version,
      @Nullable Long timestamp
  ) throws IOException {
    fileSystem.ensureRoot();
    fileSystem.replaceText(VERSION_MARKER, String.valueOf(version), StandardCharsets.UTF_8);
    // With a null timestamp the marker keeps whatever modification time the write gave it.
    if (timestamp != null) {
      fileSystem.setLastModified(VERSION_MARKER, FileTime.fromMillis(timestamp));
    }
  }

  private static @Nullable Long latestTimestamp(@NotNull AgentFileSystem fileSystem) throws IOException {
    var createdAt = lastModifiedMillis(fileSystem, CREATED_MARKER);
    var updatedAt = lastModifiedMillis(fileSystem, UPDATED_MARKER);
    // Example: _CREATED at 1000 ms and _UPDATED at 2500 ms gives 2500; if neither is a regular
    // file the result is null.
    if (createdAt == null) {
      return updatedAt;
    }
    if (updatedAt == null) {
      return createdAt;
    }
    return Math.max(createdAt, updatedAt);
  }

  private static @Nullable Long lastModifiedMillis(
      @NotNull AgentFileSystem fileSystem,
      @NotNull RelativePath marker
  ) throws IOException {
    // A missing marker, or one that is a directory, counts as absent.
    if (!fileSystem.isRegularFile(marker)) {
      return null;
    }
    return fileSystem.readAttributes(marker).lastModifiedTime().toMillis();
  }
}
