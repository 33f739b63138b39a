/*
 * A boolean property that defaults to true and takes effect without a restart. StageHunk reads its
 * value once for each hunk it constructs.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class HonorEncodingOption extends @QPropDescB(key = "changes.honorWorkingTreeEncodingOnStage",
		def = true,
		needsRestart = false,
		desc = "This option specifies if the configured working tree encoding (usually from .gitattributes) should " +
				"be used when staging hunks in the Changes view.") BooleanProp {
}
