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
    FileVisitResult result = FileVisitResult.CONTINUE;
    return result;
  }

  @NotNull
  public final FileVisitResult handlePostVisit(@NotNull Path parent, @Nullable IOException err) throws IOException {
    if (err instanceof AccessDeniedException || err instanceof NoSuchFileException) {
      NioFileMonitor.LOG.warn(parent + ": " + err.getMessage());
      FileVisitResult result = FileVisitResult.CONTINUE;
      return result;
    } else {
      FileVisitResult result = super.postVisitDirectory(parent, err);
      return result;
    }
  }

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
