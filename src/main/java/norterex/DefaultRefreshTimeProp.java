/*
 * Declares the setting for how many worktrees are refreshed at the same time; it defaults to 2 and
 * is kept between 1 and 16.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class DefaultRefreshTimeProp extends @QPropDescI(
        key = "worktree.manager.maxConcurrentRefreshes", def = 2, min = 1, max = 16,
        desc = "The number of worktrees that are refreshed at the same time."
) PropDescBase {
}
