/*
 * Setting for the fewest tokens each side of a moved sub-block needs: minimum 1, default 12, no
 * restart.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class MinMovedTokenCountProp extends @QPropDescI(
  key="changes.moveDetection.minMovedSubBlockTokenCount"
  ,min=1
  ,def=12
  ,needsRestart=false
  ,desc="Minimum number of tokens on either side of a moved sub-block."
) PropDescBase {}
