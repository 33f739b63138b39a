/*
 * A boolean setting, on by default and applied without restart, for showing each reflog entry's
 * commit.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class ReflogCommitIdsProperty extends @QPropDescB(
        key = "reflog.showCommitIds", def = true, needsRestart = false,
        desc = "Set to `false` to not show the commit of each Reflog entry."
) BooleanProp {
}
