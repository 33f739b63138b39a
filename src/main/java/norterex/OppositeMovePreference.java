/*
 * Declares a boolean preference under changes.navigation.focusFirst, off by default and applied
 * without restart.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class OppositeMovePreference extends @QPropDescB(
        key = "changes.navigation.focusFirst", def = false, needsRestart = false,
        desc = "Set to `true` to only focus the Changes view, without moving to the next change, when it is not focused yet."
) BooleanProp {
}
