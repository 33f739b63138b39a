package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

/** Maximum number of candidate cuts considered for block partitioning. */
class MaxPartitionCutsProp extends @QPropDescI(key = "compare.refiner.maxPartitionCuts", def = 512, desc = "Maximum number of candidate cuts considered for block partitioning.") PropDescBase {
}
