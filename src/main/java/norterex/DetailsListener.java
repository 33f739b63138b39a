/*
 * Receives commits resolved by revealCommit and branches chosen from links.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface DetailsListener {
  void showCommit(@NotNull CommitId commitId);

  void showDetail(@NotNull BranchRef2 branch);
}
