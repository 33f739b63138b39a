/*
 * Declares the inner-line change threshold property, a percentage with maximum 100 and default 50,
 * which CompareOptions divides by 100.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class InnerlineChangeThresholdProp
extends @QPropDescI(key="compare.innerlineChangeThreshold", max=100, def=50, desc="The maximum ratio of changed vs. unchanged tokens (in percent) up to which an inner-line change detection will be performed.") PropDescBase {
    InnerlineChangeThresholdProp() {
    }
}
