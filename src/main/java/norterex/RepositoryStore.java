/*
 * Loads the repositories config file and exposes three settings views built from its entries: Git
 * root settings, multi-root push settings and window states kept under the windows node. The
 * constructor builds these views and then removes the structure and recentlyUsed entries from the
 * configuration. removeObsoleteRoots prunes Git root settings whose paths lie outside every
 * repository root passed in, and logs each path it treats as obsolete.
 */
package norterex;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public final class RepositoryStore extends ConfigFileBase
{
  private static final Logger log     = LoggerFactory.getLogger("norterex.preferences");

  private final GitRootSettings  gitRootSettings;
  private final MultiRootSettings multiRootSettings;
  private final WindowStateStore  windowStateStore;

  public static RepositoryStore create(@NotNull Path configDir, ConfigFormat format, @NotNull Set usedFiles)
  {
    // The file is always repositories.yml inside configDir; the base class also receives
    // projects.xml and the usedFiles set.
    return new RepositoryStore(configDir.resolve("repositories.yml"), format, usedFiles);
  }

  private RepositoryStore(Path projectsFile, ConfigFormat format, Set usedFiles) {
    super(projectsFile, format, "projects.xml", usedFiles);

    this.gitRootSettings = new GitRootSettings(this.configuration.get("gitRootSettingsSet"));
    this.multiRootSettings = new MultiRootSettings(this.configuration.get("pushMultiRoot"));
    this.windowStateStore = new WindowStateStore(new NodeStore(this.configuration, "windows"));

    this.configuration.remove("structure");
    this.configuration.remove("recentlyUsed");
  }

  public GitRootSettings getGitRootSettings() {
    return this.gitRootSettings;
  }

  @NotNull
  public MultiRootSettings getMultiRootSettings() {
    return this.multiRootSettings;
  }

  @NotNull
  public WindowStateStore getWindowStateStore() {
    return this.windowStateStore;
  }

  public void removeObsoleteRoots(Set roots)
  {
    // The paths are collected into a set so that each ancestor check in the predicate is a single
    // lookup.
    Set rootDirs = new HashSet();

    for (Repository5 root : (Set<Repository5>) roots)
    {
      rootDirs.add(root.getPath());
    }

    // A root is kept if it or one of its parent directories is a known repository root.
    Predicate p = (Predicate<Path>)(path) -> {
      // Example: with roots {/work/app}, /work/app/lib is kept after one step up. /work/other
      // climbs to the root without a match, so it is logged and the predicate returns true to mark
      // it obsolete.
      for (var dir = path; dir != null; dir = dir.getParent()) {
        if (rootDirs.contains(dir)) {
          return false;
        }
      }

      RepositoryStore.log.info(new StringBuilder().append("Root considered obsolete: ").append(path).toString());

      return true;
    };
    this.gitRootSettings.removeRoots(p);
  }
}
