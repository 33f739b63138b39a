/*
 * Declares the setting, 0 or 1, that chooses which commit metadata marks the selection as changed;
 * it takes effect without a restart.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class MarkerSortProperty extends @QPropDescI(
        key = "log.graph.selection.markedCommitsMode", def = 0, min = 0, max = 1, needsRestart = false,
        desc = "Defines which commit metadata marks the selection as changed after a refresh: `0` any metadata, `1` only metadata of a known kind."
) PropDescBase {
}
