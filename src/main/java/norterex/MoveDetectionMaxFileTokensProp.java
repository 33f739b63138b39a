/*
 * Per-side token limit, default 1000000; CrossFileMoves also caps it at DocumentSide.MAX_TOKENS
 * and skips larger files.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescI;

class MoveDetectionMaxFileTokensProp extends com.miratra.q.core.prop.@QPropDescI(
        key = "changes.moveDetection.maximumRelatedFileTokens",
        def = 1000000,
        min = 1,
        needsRestart = false,
        desc = "Maximum tokens per related file side for cross-file move detection."
) PropDescBase {
}
