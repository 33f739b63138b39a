package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

/**
 * Maximum number of rows in the Compact Agents conversation selector, including its More row.
 */
class CompactRowCountProp extends @QPropDescI(key = "ai.agent.compact.maxEntryCount", min = 3, max = 100, def = 10, needsRestart = false, desc = "The maximum number of rows in the Compact Agents conversation selector, including its More row.") 
PropDescBase {
}
