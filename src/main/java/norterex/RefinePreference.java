/*
 * A boolean setting, on by default and applied without restart, for the Changes view's
 * refine-blocks option.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class RefinePreference extends @QPropDescB(
        key = "changes.refineBlocks", def = true, needsRestart = false,
        desc = "Set to `false` to ignore the refine-blocks option of the Changes view."
) BooleanProp {
}
