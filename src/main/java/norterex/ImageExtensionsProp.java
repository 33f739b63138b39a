/*
 * Declares the comma-separated file extensions that the Changes view shows as images; changing
 * them needs no restart.
 */
package norterex;

import com.miratra.q.core.prop.StringProperty;
import com.miratra.q.core.prop.QPropDescS;

class ImageExtensionsProp extends @QPropDescS(
        key = "changes.imageExtensions", def = "png, gif, jpg, jpeg, bmp, ico", needsRestart = false,
        desc = "The file extensions, separated by `, `, which the Changes view shows as images."
) StringProperty {
}
