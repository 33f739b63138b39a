/*
 * Declares the integer preference for the checkerboard grid size, in pixels, drawn behind
 * transparent image areas; it is at least 1 and defaults to 2.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class CheckerBoardSizeProp extends @QPropDescI(
    key = "imageViewer.checkerBoard.size",
    min = 1,
    def = 2,
    needsRestart = false,
    desc = "This value defines how large the checker board raster is used for indicating transparent image areas."
) PropDescBase {
}
