/*
 * Boolean setting, off by default and needing a restart, for classic-style drawing of the Log
 * graph's branches.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class BranchClassicProperty extends @QPropDescB(
        key = "log.graph.draw.classicBranches", def = false, needsRestart = true,
        desc = "Set to `true` to draw the branches of the Log graph in the classic style."
) BooleanProp {
}
