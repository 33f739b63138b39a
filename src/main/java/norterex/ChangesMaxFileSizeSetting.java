/*
 * Declares the integer setting "changes.maximumFileSize", a byte limit defaulting to 1000000 and
 * applied without restart, above which the Changes view skips comparison; two older keys are
 * alternates.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescI;
import com.miratra.q.core.prop.PropDescBase;

class ChangesMaxFileSizeSetting extends @QPropDescI(
	key = "changes.maximumFileSize",
	def = 1000000,
	needsRestart = false,
	alternates = "compare.maximum-file-size, compare.maximumFileSize",
	desc = "By default, the file comparison is disabled for very large files for performance reasons. Use this setting to adjust at what size (in bytes) a file is considered "
	+ "/too large/ for the Changes view."
) PropDescBase
{
}
