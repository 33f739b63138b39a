/*
 * Holds the reflog entries selected in the reflog panel. EMPTY stands for no selection, and first
 * returns the first entry or null.
 */
package norterex;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RefSelection {
  public static final RefSelection EMPTY = new RefSelection(Collections.emptyList());

  private final List<ReflogEntry> commits;

  public RefSelection(@NotNull List<ReflogEntry> commits) {
    this.commits = commits;
  }

  @Nullable
  public ReflogEntry first() {
    return Joiner.firstOrNull(commits);
  }
}
