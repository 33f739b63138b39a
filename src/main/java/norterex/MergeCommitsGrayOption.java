/*
 * Boolean option, false by default and also read under an alternate key, that decides whether
 * merge commits get the gray highlight.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class MergeCommitsGrayOption extends @QPropDescB(
        key = "log.graph.draw.mergeCommitsGray",
        def = false,
        alternates = { "log.graph.showMergeCommitsGray" },
        desc = "Set to `false` to use the same text color for merge commits as for non-merge commits."
) BooleanProp
{

}
