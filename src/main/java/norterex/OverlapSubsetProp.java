/*
 * Declares the boolean setting read as `OverlapColumn.subsetFeature`; its key, default and text
 * all sit in the annotation.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class OverlapSubsetProp extends @QPropDescB(
        key = "commitnet.overlap.subset", def = true,
        desc = "Set to `false` to draw a commit whose files are a subset of the selected commit's like a heavy overlap."
) BooleanProp {
}
