/*
 * Declares a boolean setting, off by default, under the key "log.graph.authorWithCommitterDate",
 * through the annotation on its superclass.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class CombineDatesProperty extends @QPropDescB(
        key = "log.graph.authorWithCommitterDate", def = false,
        desc = "Set to `true` to show the author together with the committer date."
) BooleanProp {
}
