/*
 * Declares the step limit for one token-based block-versus-block comparison, default 10000000 and
 * capped at 100000000, also read under an alternate key.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class InnerlineMaxStepsProp extends @QPropDescI(key = "compare.innerlineMaxComputationSteps", def = 10000000, desc = "Specifies the maximum number of computation steps for the token-based diff part (for a single left block vs. right block comparison). Increasing this value may result in a significantly slower UI.", alternates = "compare.innerLineMaxComputationSteps", max = 100000000) PropDescBase {}
