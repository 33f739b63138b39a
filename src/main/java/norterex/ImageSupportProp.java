/*
 * Boolean setting, on by default, that controls image detection in the Changes view; it is also
 * read under an alternate key.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescB;

class ImageSupportProp extends com.miratra.q.core.prop.@QPropDescB(
        key = "changes.imageSupport",
        def = true,
        needsRestart = false,
        alternates = {"changesView.imageSupport"},
        desc = "By default, images will be detected for the Changes view. Set this option to `false` to disable the image detection."
) BooleanProp {
}
