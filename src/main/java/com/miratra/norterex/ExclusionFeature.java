/*
 * Declares a boolean setting, on by default, that controls whether the file monitor skips ignored
 * folders.
 */
package com.miratra.norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class ExclusionFeature extends @QPropDescB(
        key = "fileMonitor.directoryExclusion",
        def = true,
        desc = "Set to `false` to not exclude ignored directories from the file monitor."
) BooleanProp {
}
