/*
 * Declares how many neighbouring equal or changed blocks the small-area erasure considers, with a
 * default of 2.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class InnerlineNeighbourhoodSizeProp extends @QPropDescI(key = "compare.innerlineChangeSmallIdenticalNeighbourhoodSize", def = 2, desc="The number of equal/changed blocks to consider to the small-area-erasure algorithm.") PropDescBase {}
