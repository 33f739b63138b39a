/*
 * Declares a boolean setting, default true and applied without restart, which SplitDiffPane reads
 * for jumps to zero-size blocks.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescB;

class GotoZeroSizeBlockProp extends com.miratra.q.core.prop.@QPropDescB(
   key = "compare.gotoZeroSizeBlockChangeSide",
   def = true,
   needsRestart = false,
   desc = "This option decides whether going to a zero-sized (added or deleted, depending on the side) block will change the focus to the non-zero side (`true`) or not (`false`)."
) BooleanProp {
}
