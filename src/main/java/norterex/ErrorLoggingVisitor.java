/*
 * File-tree visitor that keeps a walk going past unreadable or vanished entries. Failed file
 * visits are logged to NioFileMonitor.LOG and the walk continues. Directory post-visit errors also
 * continue, but only for access-denied or missing-file cases.
 */
package norterex;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ErrorLoggingVisitor extends SimpleFileVisitor {
  @NotNull
  public final FileVisitResult handleVisitFailure(@NotNull Path path, @Nullable IOException exc) {
    NioFileMonitor.LOG.warn(path + ": " + (exc != null ? exc.getMessage() : "unknown error"));
    return FileVisitResult.CONTINUE;
  }

  @NotNull
  public final FileVisitResult handlePostVisit(@NotNull Path parent, @Nullable IOException err) throws IOException {
    // Any other error goes to SimpleFileVisitor.postVisitDirectory, which rethrows it and aborts
    // the walk; a null error continues.
    if (err instanceof AccessDeniedException || err instanceof NoSuchFileException) {
      NioFileMonitor.LOG.warn(parent + ": " + err.getMessage());
      return FileVisitResult.CONTINUE;
    } else {
      return super.postVisitDirectory(parent, err);
    }
  }

  /**
   * The raw SimpleFileVisitor supertype gives Object parameters, so the overrides cast them to
   * Path.
   */
  @Override
  @NotNull
  public FileVisitResult postVisitDirectory(@NotNull Object directory, @Nullable IOException exc) throws IOException {
    return this.handlePostVisit((Path) directory, exc);
  }

  @Override
  @NotNull
  public FileVisitResult visitFileFailed(@NotNull Object file, @Nullable IOException exc) {
    return this.handleVisitFailure((Path) file, exc);
  }
}
