/*
 * Exclude rules that exclude nothing: no path is excluded and directory exclusion always answers
 * false.
 */
package norterex;

import java.nio.file.Path;

class NoExcludeRules implements ExcludeRules {
  @Override
  public DirectoryExclusion getDirectoryExclusion(Path p) {
    return NONE;
  }

  @Override
  public boolean isExcluded(Path p) {
    return false;
  }
}
