/*
 * Declares the setting log.squash.prefixesToIgnore, a comma-separated list defaulting to fixup!
 * and squash!, which cleanMessage strips.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescS;

class SquashPrefixesToIgnoreProp extends com.miratra.q.core.prop.@QPropDescS(
        key = "log.squash.prefixesToIgnore",
        def = "fixup!,squash!",
        needsRestart = false,
        desc = "Configures commit messages prefixes which are eligible for squashing together."
) StringProperty {
}
