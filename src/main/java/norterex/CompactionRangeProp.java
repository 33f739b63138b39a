/*
 * Declares the configurable compaction range read by GraphCompaction; it defaults to 700 and a
 * change takes effect without a restart.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class CompactionRangeProp
   extends @QPropDescI(
      key = "standard.graph.history.compactionRange",
      def = 700,
      needsRestart = false,
      desc = "The number of sorted nodes at the top of My History eligible for linear compaction. The last 300 nodes are always preserved. Set to 0 to disable compaction."
   ) PropDescBase {
}
