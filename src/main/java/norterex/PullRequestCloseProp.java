/*
 * A boolean preference, off by default, described as offering an unconditional Close operation for
 * pull requests.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescB;

class PullRequestCloseProp
		extends com.miratra.q.core.prop.@QPropDescB(key = "standard.actions.pullRequests.close", def = false, desc = "Set this option to `true` to offer" +
		" an unconditional 'Close' operation for pull requests.") BooleanProp {}
