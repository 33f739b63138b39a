/*
 * Pairs an ObjectReader commit with an index, checked non-negative at construction, plus a mutable
 * nullable label.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CommitNode {
  @NotNull
  final ObjectReader commit;
  final int index;
  @Nullable
  String label;

  protected CommitNode(@NotNull ObjectReader commit, int index) {
    Check.isTrue(index >= 0);
    this.commit = commit;
    this.index = index;
  }
}
