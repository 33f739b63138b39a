/*
 * Declares the largest number of equal tokens, default 3, that may be merged into a bigger
 * surrounding change.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class InnerlineSmallEqualProp extends @QPropDescI(key = "compare.innerlineChangeThresholdSmallIdenticalEqual", def = 3, desc="The maximum amount of equal tokens which may be added to bigger, surrounding change.") PropDescBase {}
