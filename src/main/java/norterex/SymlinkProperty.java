/*
 * A boolean property under the key fileTree.skipUnreadableDirectories, true by default, declared
 * wholly through its annotation.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class SymlinkProperty extends @QPropDescB(
        key = "fileTree.skipUnreadableDirectories", def = true,
        desc = "On macOS, directories that cannot be listed are skipped instead of failing the walk; set to `false` to fail."
) BooleanProp {
}
