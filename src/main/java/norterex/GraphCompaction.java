/*
 * Builds graph node filters for history compaction. Each filter combines the selection flag and
 * the unresolved branch set with options made of the configured compaction range and a fixed count
 * of 300 preserved nodes. isNodeVisible states which node references always stay visible.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class GraphCompaction {
   private static final PropDescBase compactionProp = new CompactionRangeProp();

   public static int getPreservedNodeCount() {
      return 300;
   }

   @NotNull
   public static GraphFilter createGraphFilter(boolean selected, @NotNull Set unresolvedBranches) {
      return newFilter(selected, unresolvedBranches, createDefaultOptions());
   }

   public static boolean isNodeVisible(@NotNull GraphNodeRef ref, @NotNull Set unresolvedBranches, boolean selected) {
      // A node stays visible if its branch is unresolved, if it lies on a first-parent line while
      // the set contains ANY, or if it has a synthetic ref and the selected flag is set.
      return unresolvedBranches.contains(ref.getRef()) || ref.isFirstParent() && unresolvedBranches.contains(BranchRef2.ANY) || selected && BranchRef2.isSpecialRef(ref.getRef());
   }

   @NotNull
   static GraphFilter newFilter(boolean selected, @NotNull Set unresolvedBranches, @NotNull FilterOptions options) {
      return new GraphFilter(selected, unresolvedBranches, options);
   }

   @NotNull
   private static FilterOptions createDefaultOptions() {
      // The property is read on every call, so a changed range applies to the next filter created.
      return new FilterOptions(compactionProp.getValue(), getPreservedNodeCount());
   }
}
