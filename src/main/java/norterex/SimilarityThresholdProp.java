/*
 * Integer setting capped at 100, default 55, applied without a restart; MoveMatcher passes its
 * value first when building its similarity parameters.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class SimilarityThresholdProp extends @QPropDescI(
    key = "changes.moveDetection.modifiedBlockDetectionSimilarityThreshold",
    max = 100,
    def = 55,
    needsRestart = false,
    desc = "Left-right similarity threshold below which modified blocks will be considered for moved detection."
) PropDescBase {}
