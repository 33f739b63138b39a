/*
 * Declares the option, off by default, to show meta refs in the log; GraphConfig reads it once at
 * class load.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class ShowMetaRefsOption extends @QPropDescB(key = "log.showMetaRefs", def = false, desc = "Usually you don't want to see meta refs \\(.git\\/refs\\/meta\\) in the Log as they are only internally used by Git tools, like NorteRex. Set to `true` to display them anyway.") BooleanProp {

}
