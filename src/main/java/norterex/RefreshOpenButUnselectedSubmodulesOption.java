package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

/**
 * Settings option for refreshing the submodule repositories that are opened but are not currently selected.
 */
class RefreshOpenButUnselectedSubmodulesOption extends @QPropDescB(key = "log.wt.refreshOpenButUnselectedSubmodules", def = true, needsRestart = false,
        desc = "Defines whether opened but not currently selected *submodule* repositories should be refreshed in background.") BooleanProp {
}
