/*
 * Boolean preference, true by default and applied without restart: reuse an open Log tab.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class LogOpenPrefDesc extends @QPropDescB(
        key = "window.openInExistingTab.log", def = true, needsRestart = false,
        desc = "Set to `false` to open a repository in a new Log tab instead of an open one."
) BooleanProp {
}
