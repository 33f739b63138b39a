/*
 * Declares an experimental boolean setting, off by default and applied without a restart, that
 * PullOperation reads during each run.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class PullAllowDirtyWtOption
        extends @QPropDescB(key = "standard.pull.allowDirtyWt", def = false, needsRestart = false, experimental = true,
        desc = "If this option is set to `true` Pull will be applicable even if the working tree is dirty.") BooleanProp {
}
