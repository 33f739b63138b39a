/*
 * Declares a boolean setting under a Log columns key, defaulting to false.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class PrimaryLogFlagProperty extends @QPropDescB(
        key = "log.columns.primaryFlag", def = false,
        desc = "Reserved for the primary Log columns."
) BooleanProp {
}
