package norterex;

import com.miratra.q.core.prop.PropDescBase;

/**
 * Limits merge collapsing to the configured compaction range at the top of the graph; the last
 * 300 nodes of the graph always stay, as the range property says.
 */
final class MergeLimiters {
    private static final PropDescBase compactionRangeProp = new CompactionRangeProp();

    static final NodeLimit limiter = nodeCount ->
        Math.max(0, Math.min(compactionRangeProp.getValue(), nodeCount - 300));

    private MergeLimiters() {
    }
}
