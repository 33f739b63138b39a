/*
 * Declares a boolean property, default true and applied without restart, deciding whether the File
 * Log reiterates with rename candidates of root commits; the older key under alternates is
 * registered too.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

@SuppressWarnings("unused")
class LogFileRenameIterateProp extends @QPropDescB(key = "log.file.iterateRenamesUpwards",
		def = true,
		needsRestart = false,
		alternates = "log.iterateRenamesUpwards",
		desc = """
				By default, NorteRex will detect rename candidates for File Log root commits and \
				reiterate the Log with these rename candidates to find more recent commits \
				belonging to the file's history. Set this system property to `false` to skip \
				this reiteration."""
) BooleanProp {
}
