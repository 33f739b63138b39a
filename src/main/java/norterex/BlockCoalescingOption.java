/*
 * Boolean setting, off by default and marked experimental, whose default DiffOptions2 uses for
 * coalescing when refinement is off.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

@QPropDescB(key = "compare.blockCoalescing",
    def = false,
    experimental = true,
    desc = "Coalesce line blocks separated only by whitespace when refinement is disabled. Refinement always groups nearby blocks itself."
)
class BlockCoalescingOption extends BooleanProp {
}
