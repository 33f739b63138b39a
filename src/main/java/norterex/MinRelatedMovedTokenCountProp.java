/*
 * Setting for the fewest tokens each side of a sub-block moved between related and primary files
 * needs: minimum 1, default 20.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class MinRelatedMovedTokenCountProp extends @QPropDescI(
  key="changes.moveDetection.minRelatedMovedSubBlockTokenCount"
  ,min=1
  ,def=20
  ,needsRestart=false
  ,desc="Minimum number of tokens on either side of a moved sub-block between related and primary files."
) PropDescBase {}
