/*
 * Declares an integer setting from 1 to 4, default 1, that FirstParentHighlighter passes to
 * StrongLineCondition.meetsThreshold once per instance to decide bold selection and hover lines.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class SelectionLineStrongDpiProp extends @QPropDescI(
        key = "log.graph.draw.selectionLineStrongAtDpiScaling",
        def = 1,
        min = 1,
        max = 4,
        desc = "Specifies the minimum DPI-scaling factor for drawing first-parent history bold on selection or hover.",
        alternates = "log.graph.selectionLineStrongAtDpiScaling",
        needsRestart = false
) PropDescBase
{

}
