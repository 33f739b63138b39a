/*
 * Declares the boolean property log.file.stopAtAdditions, default true, also read under
 * log.stopAtAdditions; false lets file logging continue past an addition of the file.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescB;

class StopAtAdditionsProp extends com.miratra.q.core.prop.@QPropDescB(
		key = "log.file.stopAtAdditions",
		def = true,
		needsRestart = false,
		alternates = "log.stopAtAdditions",
		desc = "Set this system property to `false` to not stop logging a file once NorteRex has encountered an addition of the file. This will make NorteRex report additional commits for which a file with the same name has been changed. Note however, that these files are usually not related."
) BooleanProp {
}
