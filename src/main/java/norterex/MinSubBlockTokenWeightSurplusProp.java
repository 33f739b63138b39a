/*
 * Integer setting, default 24, applied without a restart; MoveMatcher reads it as the weight part
 * of its shift tolerance.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class MinSubBlockTokenWeightSurplusProp extends @QPropDescI(
        key = "changes.moveDetection.minSubBlockTokenWeightSurplus",
        def = 24,
        needsRestart = false,
        desc = "Minimum token-weight surplus required to consider a modified block side for moved sub-block detection."
) PropDescBase {
}
