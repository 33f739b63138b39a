/*
 * Declares the boolean setting copyRelativePath.useBackslash, false by default and needing no
 * restart, read through CopyPathsAction.useBackslashProp.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class UseBackslashProp extends @QPropDescB(key = "copyRelativePath.useBackslash", def = false, needsRestart = false, desc = "If set to `true`, the 'Copy Relative Path' command will use backslashs ('\\') instead of forward-slashes ('/').") BooleanProp {
}
