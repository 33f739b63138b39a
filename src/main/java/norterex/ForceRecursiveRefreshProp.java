/*
 * Boolean setting, default false, read on each frame-activation timer run; when true, every
 * controller gets a root change with infinite scope instead of changes collected from the monitor.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class ForceRecursiveRefreshProp extends @QPropDescB(
		key = "fileMonitor.refreshOnShellActivation.forceRecursive"
		, def = false
		, needsRestart = false
		, desc = "Determines whether to forcefully refresh the entire working copy on frame activation (requires `fileMonitor.refreshOnShellActivation` to be set)."
) BooleanProp {}
