/*
 * Setting for the least total token weight each side of a sub-block moved between related and
 * primary files needs: minimum 1, default 50.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class MinRelatedMovedTokenWeightProp extends @QPropDescI(
  key="changes.moveDetection.minRelatedMovedSubBlockTokenWeight"
  ,min=1
  ,def=50
  ,needsRestart=false
  ,desc="Minimum total token weight on either side of a moved sub-block between related and primary files."
) PropDescBase {}
