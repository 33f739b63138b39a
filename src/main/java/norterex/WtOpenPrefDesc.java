/*
 * Declares the boolean setting for reusing an open Working Tree tab; it defaults to true and needs
 * no restart.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class WtOpenPrefDesc extends @QPropDescB(
        key = "window.openInExistingTab.workingTree", def = true, needsRestart = false,
        desc = "Set to `false` to open a repository in a new Working Tree tab instead of an open one."
) BooleanProp {
}
