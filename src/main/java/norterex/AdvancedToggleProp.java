/*
 * A boolean preference, off by default and applied without a restart, described as adding advanced
 * toggle actions for modified files.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescB;

class AdvancedToggleProp
		extends com.miratra.q.core.prop.@QPropDescB(key = "standard.files.showAdvancedToggleActions", def = false, needsRestart = false,
		desc = "Set this option to `true` to include advanced toggle-actions for modified files.") BooleanProp {}
