/*
 * Declares the minimum number of differing tokens, default 5, a surrounding change needs before
 * small identical areas inside it may be erased.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class InnerlineSmallDifferentProp extends @QPropDescI(key = "compare.innerlineChangeThresholdSmallIdenticalDifferent", def = 5, desc = "The minimum amount of different tokens which comprises a surrounding change in which small identical areas may be erased.") PropDescBase {}
