/*
 * Declares a boolean preference under window.openInExistingTab, on by default and applied without
 * restart, that decides whether opening reuses a tab.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class OpenModePrefDesc extends @QPropDescB(
        key = "window.openInExistingTab", def = true, needsRestart = false,
        desc = "Set to `false` to open a repository in a new tab instead of an open tab of the same kind; `true` to reuse one. Unset, each kind follows its own option."
) BooleanProp {
}
