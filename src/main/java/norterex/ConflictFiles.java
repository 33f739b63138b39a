/*
 * Immutable holder for one conflicted file: the repository key, plus a path and a name for the
 * conflicted file and for its base and ours versions, and a path for the theirs version.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public final class ConflictFiles {

  private final TreeKey repo;

  private final Path conflictPath;

  private final String conflictName;

  private final Path basePath;

  private final String baseName;

  private final Path oursPath;

  private final String oursName;

  private final Path theirsPath;

  public ConflictFiles(@NotNull final TreeKey repo, @NotNull Path conflictPath,
      @NotNull String conflictName, @NotNull Path basePath, @NotNull String baseName, @NotNull Path oursPath, @NotNull String oursName,
      Path theirsPath) {
    this.repo = repo;
    this.conflictPath = conflictPath;
    this.conflictName = conflictName;
    this.basePath = basePath;
    this.baseName = baseName;
    this.oursPath = oursPath;
    this.oursName = oursName;
    this.theirsPath = theirsPath;
  }

  public TreeKey getRepo() {
    return repo;
  }

  public Path getConflictPath() {
    return conflictPath;
  }

  public String getConflictName() {
    return conflictName;
  }

  public Path getBasePath() {
    return basePath;
  }

  public String getBaseName() {
    return baseName;
  }

  public Path getOursPath() {
    return oursPath;
  }

  public String getOursName() {
    return oursName;
  }

  public Path getTheirsPath() {
    return theirsPath;
  }
}
