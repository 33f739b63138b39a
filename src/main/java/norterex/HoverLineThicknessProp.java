/*
 * Declares a boolean setting, on by default, that FirstParentHighlighter checks before applying
 * any hover overlay or hover restyling.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class HoverLineThicknessProp extends @QPropDescB(
        key = "log.graph.hover.lineThickness",
        def = true,
        desc = "Set to `false` to disable hover highlighting of first-parent history.",
        needsRestart = false
) BooleanProp
{

}
