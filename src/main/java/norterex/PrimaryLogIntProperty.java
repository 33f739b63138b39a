/*
 * Declares an integer setting under a Log columns key, defaulting to zero.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class PrimaryLogIntProperty extends @QPropDescI(
        key = "log.columns.primaryOffset", def = 0,
        desc = "Reserved for the primary Log columns."
) PropDescBase {
}
