/*
 * Declares the mini log row budget property, with default and maximum 100 and an alternate key,
 * and it applies without restart.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class MiniLogMaxCommitsDesc extends @QPropDescI(key = "standard.miniLog.maxCommits",
alternates = "standard.miniLog.max",
def = 100,
max = 100,
needsRestart = false,
desc = "Specifies the maximum number of Mini-Log commits to determine.") PropDescBase {
}
