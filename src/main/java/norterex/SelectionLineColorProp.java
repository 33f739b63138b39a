/*
 * Declares an experimental text setting that FirstParentHighlighter parses once as a hexadecimal
 * RGB value; when it is null or unparseable, no fixed selection colour is used.
 */
package norterex;

import com.miratra.q.core.prop.StringProperty;
import com.miratra.q.core.prop.QPropDescS;

class SelectionLineColorProp extends @QPropDescS(
        key = "log.graph.draw.selectionLineColor",
        desc = "Specifies an explicit color to be used for the highlighting the selected commit's first-parent history. The format is a 6-digit hex value, representing the RGB value; for example red is `FF0000`. Leave blank to not override the line's assigned color.",
        alternates = "log.graph.selectionLineColor",
        experimental = true
) StringProperty
{

}
