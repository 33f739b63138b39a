/*
 * Boolean setting, off by default and applied without restart, that remembers the check-out
 * prompt's last choice.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class LastPromptProperty extends @QPropDescB(
        key = "checkout.rememberLastChoice", def = false, needsRestart = false,
        desc = "Set to `true` to remember the last choice of the check-out prompt."
) BooleanProp {
}
