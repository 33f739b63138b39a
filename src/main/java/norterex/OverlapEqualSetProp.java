/*
 * Declares the boolean setting read as `OverlapColumn.equalSetFeature`; its key, default and text
 * all sit in the annotation.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class OverlapEqualSetProp extends @QPropDescB(
        key = "commitnet.overlap.equalSet", def = true,
        desc = "Set to `false` to draw a commit modifying the same files as the selected commit like a heavy overlap."
) BooleanProp {
}
