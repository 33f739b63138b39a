/*
 * Integer setting, default 10000, applied without a restart; MoveMatcher reads it as the count
 * part of its size tolerance.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class MaxRemovedSubBlockTokenCountProp extends @QPropDescI(
    key = "changes.moveDetection.maxRemovedSubBlockTokenCount",
    def = 10000,
    needsRestart = false,
    desc = "Maximum number of tokens in the opposite modified block side considered for moved sub-block detection."
) PropDescBase {
}
