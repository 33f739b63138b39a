/*
 * Boolean, on by default, read by chooseScrollMode: when the compared sides switch for one file,
 * on keeps the mapped position and off jumps to the first change.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescB;

class PreservePositionProp extends com.miratra.q.core.prop.@QPropDescB(
        key = "changes.preservePositionWhenSwitchingBetweenWtIndexHead",
        def = true,
        needsRestart = false,
        alternates = {"changesView.preservePositionWhenSwitchingBetweenWtIndexHead"},
        desc = "By default, when switching between WT-Index and Index-HEAD comparison for the same file, NorteRex will preserve the view. Set to `false` to reset to the first change in this case."
) BooleanProp {
}
