/*
 * Integer setting, default 8, applied without a restart; MoveMatcher reads it as the count part of
 * its shift tolerance.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class MinSubBlockTokenCountSurplusProp extends @QPropDescI(
        key = "changes.moveDetection.minSubBlockTokenCountSurplus",
        def = 8,
        needsRestart = false,
        desc = "Minimum token-count surplus required to consider a modified block side for moved sub-block detection."
) PropDescBase {
}
