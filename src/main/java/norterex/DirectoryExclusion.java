/*
 * Per-directory test, supplied by ExcludeRules, deciding whether a directory is excluded.
 */
package norterex;

import java.nio.file.Path;

public interface DirectoryExclusion {
  boolean isDirectoryExcluded(Path p);

}
