/*
 * Setting for the least total token weight each side of a moved sub-block needs: minimum 1,
 * default 40, no restart.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class MinMovedTokenWeightProp extends @QPropDescI(
  key="changes.moveDetection.minMovedSubBlockTokenWeight"
  ,min=1
  ,def=40
  ,needsRestart=false
  ,desc="Minimum total token weight on either side of a moved sub-block."
) PropDescBase {}
