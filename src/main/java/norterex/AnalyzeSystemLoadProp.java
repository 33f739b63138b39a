/*
 * Boolean setting, default true, read once by RefreshController; when false, SystemLoadMonitor
 * never samples CPU load and reports 0.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class AnalyzeSystemLoadProp extends @QPropDescB(
		key = "fileMonitor.analyzeSystemLoad"
		, def = true
		, desc = "If this is set to `false` the refreshing will not be aborted for to high system load."
) BooleanProp {}
