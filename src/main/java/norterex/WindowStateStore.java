/*
 * Reads and writes WindowState objects as nodes of a NodeStore, one node per window, with the keys
 * window, repositories and activeRepository. Loading skips any node whose window mode is missing
 * or not a TabMode constant, and any node with no repositories, then marks the store as loaded.
 * Saving writes the same keys and leaves out activeRepository when it is null.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WindowStateStore
{
  private final NodeStore store;

  @NotNull
  public static WindowState createWindowState(@NotNull TabMode window, @NotNull Set repositories, @Nullable Repository5 activeRepository)
  {
    // Repositories are mapped to their paths. If the active repository's path is not among them,
    // the WindowState check fails.
    Collection repositoryDirs = Joiner.map(repositories, (Function<Repository5, Path>)(r) -> r.getPath(), new ArrayList(repositories.size()));

    Path activeRepositoryDir = activeRepository != null ? activeRepository.getPath() : null;

    return new WindowState(window, repositoryDirs, activeRepositoryDir);
  }

  public WindowStateStore(@NotNull NodeStore store)
  {
    this.store = store;
  }

  @NotNull
  public Collection loadWindowStates() {
    List result = new ArrayList();

    for (AgentEnvironment n : this.store.getNodes())
    {
      var state = loadWindowState(n);
      if (state != null) {
        result.add(state);
      }
    }

    // The store is marked as loaded even when some nodes were skipped or none were found.
    this.store.markLoaded();

    return result;
  }

  public void saveWindowStates(@NotNull Collection states)
  {
    this.store.write(states, (state, n) -> {
      var ws = (WindowState)state;
      n.setString("window", ws.window.name());
      SettingsAccess.writePaths("repositories", ws.repositories, n);
      if (ws.activeRepository != null)
        SettingsAccess.setPath("activeRepository", ws.activeRepository, n);
    });
  }

  @Nullable
  private WindowState loadWindowState(AgentEnvironment node)
  {
    String id = node.getString("window", null);
    if (id == null)
    {
      return null;
    }

    TabMode window;
    try {
      // A name that is not a TabMode constant makes valueOf throw, so this node is skipped and the
      // rest still load.
      window = TabMode.valueOf(id); } catch (IllegalArgumentException e) {
      return null;
    }
    var repositoryPaths = SettingsAccess.readPaths(node, "repositories");
    if (repositoryPaths.isEmpty()) {
      return null;
    }

    // An active path that is not among the stored repositories fails the WindowState check; that
    // failure is not caught here.
    var activeRepositoryDir = SettingsAccess.getPath("activeRepository", node);

    return new WindowState(window, repositoryPaths, activeRepositoryDir);
  }
}
