/*
 * On-by-default boolean setting letting the Standard window switch, save and restore its layout.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class LayoutFeature extends @QPropDescB(
        key = "standard.layout.switchable", def = true,
        desc = "Set to `false` to not switch, save and restore the layout of the Standard window."
) BooleanProp {
}
