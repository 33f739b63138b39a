/*
 * Declares the property for the smallest block, in lines and default 3, that counts when weighing
 * changed against unchanged tokens.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class InnerlineChangeMinLinesProp extends @QPropDescI(key = "compare.innerlineChangeThresholdMinLines", def = 3, desc = "The minimum size of a block (in lines) which will be considered as significant for the changed vs. unchanged tokens ration.") PropDescBase {}
