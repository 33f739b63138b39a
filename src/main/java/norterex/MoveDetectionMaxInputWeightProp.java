/*
 * Starting weight budget for each move-detection run, default 67108864; each accepted match
 * subtracts its estimated cost.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescI;

class MoveDetectionMaxInputWeightProp extends com.miratra.q.core.prop.@QPropDescI(
        key = "changes.moveDetection.maximumRelatedInputWeight",
        def = 67108864,
        min = 1,
        needsRestart = false,
        desc = "Maximum estimated bytes of prepared related inputs per move-detection request."
) PropDescBase {
}
