/*
 * Declares the boolean setting blame.enabled, true by default, which takes effect after a restart.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class BlameFeature extends @QPropDescB(
        key = "blame.enabled", def = true, needsRestart = true,
        desc = "Set to `false` to hide the Blame feature."
) BooleanProp {
}
