/*
 * Integer limit, default 128 and at least 1; at or above this file count CrossFileMoves skips move
 * detection.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescI;

class MoveDetectionMaxFileCountProp extends com.miratra.q.core.prop.@QPropDescI(
        key = "changes.moveDetection.maximumRelatedFileCount",
        def = 128,
        min = 1,
        needsRestart = false,
        desc = "Maximum number of related files per move-detection request."
) PropDescBase {
}
