/*
 * Declares the inner-line search distance limit as a percentage of the combined token count,
 * default 20 and at most 100, where 100 disables it.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class InnerlineSearchDistanceProp extends @QPropDescI(key = "compare.innerlineSearchDistanceThreshold", def = 20, desc = "The maximum search distance (in percent of the combined undiscarded token count) up to which an inner-line change detection will continue. A value of 100 effectively disables this limit.", max = 100) PropDescBase {}
