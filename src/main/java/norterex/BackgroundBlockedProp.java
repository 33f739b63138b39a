/*
 * A boolean setting, off by default and taking effect without restart, that keeps interactive
 * commands from starting the background AI commit annotation.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class BackgroundBlockedProp extends @QPropDescB(
        key = "ai.commitAnnotator.blockBackground", def = false, needsRestart = false,
        desc = "Set to `true` to not run the background AI commit annotation from interactive commands."
) BooleanProp {
}
