/*
 * Declares a property through the annotation on its supertype: default 1024 * 1024 = 1,048,576
 * bytes, minimum zero.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class CatPropertyDefaults extends @QPropDescI(
        key = "core.cat.filterCacheMaxSize",
        def = 1024 * 1024,
        min = 0,
        desc = "Filtered file contents up to this size (in bytes) are cached."
) PropDescBase {
}
