/*
 * Declares a boolean property, default true, no restart needed: Git-Flow starts a new branch at the chosen start point.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class GitFlowStartPointProp extends @QPropDescB(key = "gitflow.startPoint",
		def = true,
		needsRestart = false,
		desc = "Set to `false` to let Git-Flow start new feature, release, hotfix and support branches from their configured base branch instead of the chosen start point."
) BooleanProp {
}
