/*
 * Boolean preference declared through the annotation, defaulting to false, applied without restart
 * and listed with one alternate key.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescB;

class CommitCountTabTitleProp extends com.miratra.q.core.prop.@QPropDescB(
        key = "log.graph.draw.commitCountInTabTitle",
        def = false,
        needsRestart = false,
        desc = "To see the loaded commit count in the Log's Commit tab title, set this property to `true`.",
        alternates = "log.commits.showCommitCountInTabTitle"
) BooleanProp {
}
