package norterex;

import java.nio.file.Path;

public interface ExcludeRules {
  DirectoryExclusion NONE = (p) -> false;
  ExcludeRules DEFAULT = new NoExcludeRules();

  DirectoryExclusion getDirectoryExclusion(Path p);

  /**
   * Returns true if the given path should be excluded from the file monitor.
   */
  boolean isExcluded(Path p);
}
