/*
 * Declares the boolean property ai.commitAnnotator.blockInteractive, false by default and needing
 * no restart, for blocking interactive annotation tasks.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class InteractiveBlockedProp extends @QPropDescB(
        key = "ai.commitAnnotator.blockInteractive", def = false, needsRestart = false,
        desc = "Set to `true` to not run the interactive AI commit annotation tasks."
) BooleanProp {
}
