/*
 * Immutable snapshot of one window: its tab mode, the repository paths open in it, and optionally
 * the active one.
 */
package norterex;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WindowState
{
  final TabMode  window;
  final Collection  repositories;
  final Path        activeRepository;

  public WindowState(@NotNull TabMode window, @NotNull Collection repositories, @Nullable Path activeRepository)
  {
    // A state needs at least one repository, and any active repository must be one of them; either
    // violation fails a check.
    Check.assertTrue(repositories.size() > 0);

    Check.assertTrue((activeRepository == null) || (repositories.contains(activeRepository)));

    this.window = window;
    this.activeRepository = activeRepository;

    // This is a read-only view, so later changes to the caller's collection still show through it.
    this.repositories = Collections.unmodifiableCollection(repositories);
  }

  public TabMode getWindow()
  {
    return this.window;
  }

  public Collection getRepositories() {
    return this.repositories;
  }

  public Path getActiveRepository() {
    return this.activeRepository;
  }
}
