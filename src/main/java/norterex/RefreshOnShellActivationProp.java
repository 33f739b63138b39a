/*
 * Boolean setting, default true, checked on each frame-activation timer run; when false, that run
 * returns at once without refreshing or restarting.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class RefreshOnShellActivationProp extends @QPropDescB(
		key = "fileMonitor.refreshOnShellActivation"
		, def = true
		, needsRestart = false
		, desc = "Determines whether to refresh on frame activation."
) BooleanProp {}
