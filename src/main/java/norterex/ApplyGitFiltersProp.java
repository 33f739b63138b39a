/*
 * Boolean setting, on by default, that decides whether Git filters run for the internal compare;
 * changes apply without a restart.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescB;

class ApplyGitFiltersProp extends com.miratra.q.core.prop.@QPropDescB(
        key = "compare.applyGitFilters",
        def = true,
        needsRestart = false,
        desc = "Set to `false` to skip Git filters (like LFS or git-crypt) for NorteRex's internal compare\\/diff. Note that skipping filters makes only sense for performance reasons. For external diff tools, filters will always be applied."
) BooleanProp {
}
