/*
 * Integer setting, default 100000, applied without a restart; MoveMatcher reads it as the weight
 * part of its size tolerance.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class MaxRemovedSubBlockTokenWeightProp extends @QPropDescI(
    key = "changes.moveDetection.maxRemovedSubBlockTokenWeight",
    def = 100000,
    needsRestart = false,
    desc = "Maximum total token weight in the opposite modified block side considered for moved sub-block detection."
) PropDescBase {
}
