/*
 * Declares an integer property under the key log.columns.secondaryOffset, defaulting to 0.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class SecondaryLogIntProperty extends @QPropDescI(
        key = "log.columns.secondaryOffset", def = 0,
        desc = "Reserved for the secondary Log columns."
) PropDescBase {
}
