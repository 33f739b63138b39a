/*
 * Boolean setting, default true, that chooses whether local branches in Log or Journal show
 * ahead-behind information as text or as an icon; it declares an alternate key.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class AheadBehindTextSetting extends @QPropDescB(alternates = "log.graph.showAheadBehindInfoAsText", def = true, desc = "Defines whether in Log or Journal the local branches should show the ahead-behind-information with text (`true`) or as icon (`false`).", key = "log.graph.draw.aheadBehindInfoAsText") BooleanProp {
}
