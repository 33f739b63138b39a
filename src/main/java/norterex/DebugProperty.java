/*
 * Declares a boolean setting, true by default and applied without restart, that controls the
 * ellipsis after commit messages shown only by their summary.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class DebugProperty extends @QPropDescB(
        key = "log.graph.draw.ellipsisForTruncatedMessage", def = true, needsRestart = false,
        desc = "Set to `false` to not append an ellipsis to a commit message of which only the summary is shown."
) BooleanProp {
}
