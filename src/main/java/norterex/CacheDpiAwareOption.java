/*
 * Declares the boolean setting "imageDiff.cacheDpiAware", off by default and applied without
 * restart, which ScaledImageCache reads to choose how scaled-down images are cached.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class CacheDpiAwareOption extends @QPropDescB(key = "imageDiff.cacheDpiAware",
            def = false,
            needsRestart = false,
            desc = "If enabled, downscaled images in the unified image comparison are cached at the display's pixel density for better sharpness on HiDPI monitors."
              + " Otherwise, one pixel per logical unit is cached to reduce cache creation time and memory usage.")
BooleanProp {
}
