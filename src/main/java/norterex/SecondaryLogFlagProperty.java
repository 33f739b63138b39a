/*
 * Declares a boolean property under the key log.columns.secondaryFlag, defaulting to false.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class SecondaryLogFlagProperty extends @QPropDescB(
        key = "log.columns.secondaryFlag", def = false,
        desc = "Reserved for the secondary Log columns."
) BooleanProp {
}
