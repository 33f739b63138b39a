/*
 * Declares the boolean setting "changes.diffBinaryFiles", off by default and applied without
 * restart, for comparing binary file info.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class BinaryDiffSetting extends @QPropDescB(
	key = "changes.diffBinaryFiles",
	def = false,
	needsRestart = false,
	desc = "This option determines whether the information for binary files (size, hash) should be compared in the Changes view."
) BooleanProp
{
}
