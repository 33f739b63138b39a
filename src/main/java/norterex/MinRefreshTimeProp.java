/*
 * Declares the minimum-time-between-refreshes property for one worktree: milliseconds, default
 * 10000, maximum 100000, taking effect without a restart.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class MinRefreshTimeProp extends @QPropDescI(
    key="worktree.manager.minTimeBetweenRefreshes",
    needsRestart=false,
    def=10000,
    max=100000,
    desc="This option configures the minimum time in ms between refreshes for a single worktree. More frequent refreshes will be delayed, and intermediate refreshes will be discarded accordingly."
) PropDescBase {
}
