/*
 * Declares the log graph tooltip's message length setting: default 1000, minimum 0, applied
 * without a restart.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class LinkLengthProperty extends @QPropDescI(
        key = "log.graph.tooltip.messageMaxLength", def = 1000, min = 0, needsRestart = false,
        desc = "The number of characters of a commit message shown in the Log graph tooltip; `0` shows none."
) PropDescBase {
}
