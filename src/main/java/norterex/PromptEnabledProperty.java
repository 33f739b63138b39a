/*
 * A boolean setting, true by default and applied without a restart, for whether checking out a
 * commit may use the repository's stored remote instead of asking.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class PromptEnabledProperty extends @QPropDescB(
        key = "checkout.useStoredRemote", def = true, needsRestart = false,
        desc = "Set to `false` to always ask how to check out a commit, even when the repository stores a remote for it."
) BooleanProp {
}
