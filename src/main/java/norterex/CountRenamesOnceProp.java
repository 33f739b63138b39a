/*
 * Boolean preference, true by default and applied without restart, controlling how renames enter
 * the total change count.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescB;

class CountRenamesOnceProp extends com.miratra.q.core.prop.@QPropDescB(
        key = "refresh.countRenamesOnlyOnce",
        def = true,
        needsRestart = false,
        desc = "Set to `false` to count renames as separate changes when displaying the total change count."
) BooleanProp {
}
