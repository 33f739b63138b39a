/*
 * Declares the boolean setting read as `OverlapColumn.overlapFeature`; the annotation alone holds
 * its key, default and text.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class OverlapFeatureProp extends @QPropDescB(
        key = "commitnet.overlap", def = true,
        desc = "Set to `false` to not offer the Overlap column in the log graph."
) BooleanProp {
}
