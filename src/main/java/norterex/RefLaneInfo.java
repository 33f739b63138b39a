/*
 * Working record for one ref in buildLanes: parent is the ref itself or an alias's target, depth
 * orders lanes and becomes their priority, and primary marks head refs and passes to their
 * aliases.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class RefLaneInfo
{
  final BranchRef2 ref;
  final String name;
  @NotNull final BranchRef2 parent;
  final int depth;
  final boolean primary;

  protected RefLaneInfo( @NotNull final BranchRef2 ref, @NotNull final String name,
                         @NotNull final BranchRef2 parent, final int depth, final boolean primary )
  {
    this.ref = ref;
    this.name = name;
    this.parent = parent;
    this.depth = depth;
    this.primary = primary;
  }

  @Override
  public String toString()
  {
    return this.name;
  }
}
