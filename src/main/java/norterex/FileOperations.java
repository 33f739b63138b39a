/*
 * Declares working-tree file operations and repository refresh calls for implementations to carry
 * out. The refresh, reload and refreshWith methods take a ConversationRef. Each other method takes
 * a Path together with a RelativePath, and some take extra paths, flags or a change set.
 */
package norterex;

import java.nio.file.Path;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface FileOperations {
  /**
   * Shared instance, created once when the interface is initialised.
   */
  FileOperations DEFAULT = new DefaultFileOperations();

  void mergeFiles(Path base, Path ours, Path theirs, RelativePath target);

  void copyFile(Path source, Path target, RelativePath offset);

  void moveFile(Path source, Path target, RelativePath offset);

  void addFile(Path target, RelativePath offset, boolean isText, boolean isFile);

  void stage(Path source, RelativePath offset);

  void unstage(Path source, RelativePath offset);

  void discard(Path source, RelativePath offset);

  void stageAll(Path base, RelativePath path, Set changes);

  void ignore(Path base, RelativePath offset);

  void reset(Path base, RelativePath offset);

  void checkout(Path base, RelativePath offset);

  void removeFile(Path base, RelativePath offset, boolean trash, boolean permanent);

  void add(Path base, RelativePath offset);

  void delete(Path base, RelativePath offset);

  void rename(Path source, RelativePath offset);

  void refresh(ConversationRef repository);

  void reload(ConversationRef repository);

  void refreshWith(ConversationRef repository, @NotNull RevisionRef consumer);
}
