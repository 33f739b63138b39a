package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

/** Whether the branch panes put a marker after the name of the current branch. */
final class DisplayOptions extends @QPropDescB(
        key = "standard.branches.currentMarker", def = false, needsRestart = false,
        desc = "Set to `true` to show a marker after the current branch in the Standard window's 'My History' and 'All Branches + Tags' views."
) BooleanProp {
    private static final DisplayOptions OPTION = new DisplayOptions();

    static boolean isCurrentMarkerEnabled() {
        return OPTION.getValue();
    }
}
