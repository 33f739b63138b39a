/*
 * Declares an integer setting from 1 to 4, default 1, that StrongLineCondition compares against
 * the colour lookup's depth to decide on strong lines.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class HeadLineStrongDpiProp extends @QPropDescI(
        key = "log.graph.draw.headLineStrongAtDpiScaling",
        def = 1,
        min = 1,
        max = 4,
        desc = "Specifies the minimum DPI-scaling factor for which the HEAD's first-parent history should show up bold.",
        alternates = "log.graph.headLineStrongAtDpiScaling",
        needsRestart = false
) PropDescBase
{

}
