/*
 * Declares a boolean preference, off by default, that lets ImageView.setImage reset the zoom to 0
 * when a different image is shown.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class ResetZoomProp extends @QPropDescB(
    key = "imageViewer.resetZoomForDifferentFile",
    def = false,
    needsRestart = false,
    desc = "If this option is set to `true`, selecting a different image will reset the zoom factor for the side-by-side image compare."
) BooleanProp {
}
