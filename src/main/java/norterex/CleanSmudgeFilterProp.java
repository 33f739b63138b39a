/*
 * Experimental boolean, off by default, that makes the internal diff run the clean and then the
 * smudge filter on the working tree file; saving edits writes the filtered content.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescB;

class CleanSmudgeFilterProp extends com.miratra.q.core.prop.@QPropDescB(
        key = "compare.applyCleanSmudgeFilterForWorkingTreeFile",
        def = false,
        needsRestart = false,
        experimental = true,
        desc = "Set to `true` to apply the clean-filter, followed by the smudge-filter for the working tree file. This will only be used by NorteRex's internal diff, not by external tools.\n\nWARNING! When modifying a file which has been filtered this way, the filtered (and modified) content will be written to disk. Depending on your filter configuration this may give unexpected results!"
) BooleanProp {
}
