/*
 * Declares the boolean setting window.forceActive, default false, also accepted under
 * forceActive.window and applied without a restart; AbstractWindow.open reads it to force new
 * windows active.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

@QPropDescB(
				key = "window.forceActive",
				def = false,
				desc = "Determines whether a new window should be forced to get activated. On certain Linux systems this seems to be necessary, because otherwise it won't get activated automatically.",
				needsRestart = false,
				alternates = "forceActive.window"
)
class ForceActiveProp extends BooleanProp {}
