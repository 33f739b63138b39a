package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

/** Whether the branch list shows a local branch's ahead/behind counts as text, read from the setting AheadBehindTextSetting declares for the log. */
class TagTooltipPrefs extends @QPropDescB(alternates = "log.graph.showAheadBehindInfoAsText", def = true, desc = "Defines whether the branch list shows the ahead-behind-information of local branches with text (`true`) or as icon (`false`).", key = "log.graph.draw.aheadBehindInfoAsText") BooleanProp {
}
