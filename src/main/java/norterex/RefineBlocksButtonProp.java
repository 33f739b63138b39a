/*
 * Experimental boolean setting, off by default, whose description says it adds a Refine button
 * beside Ignore WS.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class RefineBlocksButtonProp extends @QPropDescB(
		key = "changes.showRefineBlocksButton",
		def = false,
		experimental = true,
		desc = "Set to `true` to add a 'Refine' button next to 'Ignore WS' in the Changes view toolbar."
) BooleanProp {
}
