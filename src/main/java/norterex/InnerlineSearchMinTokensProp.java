/*
 * Declares the combined undiscarded token count, default 10000, from which the search distance
 * limit starts to apply.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class InnerlineSearchMinTokensProp extends @QPropDescI(key = "compare.innerlineSearchDistanceThresholdMinTokens", def = 10000, desc = "The minimum combined undiscarded token count for which the inner-line search distance threshold applies.") PropDescBase {}
