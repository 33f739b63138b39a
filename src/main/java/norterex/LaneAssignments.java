/*
 * Result of one lane build: per-ref lanes and tip commits, with one entry per qualifying ref, so a
 * commit can repeat.
 */
package norterex;

import java.util.List;
import java.util.Map;

class LaneAssignments
{
  final Map<BranchRef2, LaneStyle> lanes;
  final List<CommitEntry> refs;

  protected LaneAssignments( final Map<BranchRef2, LaneStyle> lanes, final List<CommitEntry> refs )
  {
    this.lanes = lanes;
    this.refs = refs;
  }
}
