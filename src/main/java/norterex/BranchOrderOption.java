/*
 * Declares the branch order option, with its default order and two older keys also accepted;
 * BranchOrderComparator reads it once and falls back to the default on an invalid value.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescS;
import com.miratra.q.core.prop.StringProperty;

class BranchOrderOption extends @QPropDescS(key = "log.graph.layout.branchOrder", def = "develop,feature,release,master,hotfix,support", alternates = "log.branchPriorities,log.branchOrder", desc = "Use this option to change the order of the Git-Flow branch categories in the Log. The order is specified using a comma-separated list of following branch categories where every category must occur exactly once in the list:\n\n`develop,feature,release,master,hotfix,support`") StringProperty {}
