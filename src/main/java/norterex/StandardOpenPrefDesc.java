/*
 * Declares the boolean preference, on by default and applied without a restart, for opening
 * repositories in an existing Standard window.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class StandardOpenPrefDesc extends @QPropDescB(
        key = "window.openInExistingTab.standard", def = true, needsRestart = false,
        desc = "Set to `false` to open a repository in a new Standard window instead of an open one."
) BooleanProp {
}
