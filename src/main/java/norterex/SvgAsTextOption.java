/*
 * Declares the boolean setting "changesView.showSvgAsText", on by default; LoadedImage.load
 * returns null for SVG data while it is enabled.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class SvgAsTextOption extends @QPropDescB(key = "changesView.showSvgAsText",
            def = true,
            needsRestart = false,
            desc = "This option specified whether SVG files should be shown as text files instead of image. This option only has influence on Linux.")
BooleanProp {
}
