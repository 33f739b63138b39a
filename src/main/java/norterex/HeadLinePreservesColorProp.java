/*
 * Declares a boolean setting, off by default; when on, StrongLineCondition.isStrongLine returns
 * true without checking the scaling threshold.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class HeadLinePreservesColorProp extends @QPropDescB(
        key = "log.graph.draw.headLinePreservesColor",
        def = false,
        desc = "Set to `true` to have the HEAD first-parent history preserve its ref color instead of turning to black.",
        alternates = "log.graph.headLinePreservesColor",
        needsRestart = false
) BooleanProp {
}
