/*
 * Declares the boolean property under key ai.enabled, defaulting to true and applied without a
 * restart.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class AiEnabledProp extends @QPropDescB(key = "ai.enabled", def = true, needsRestart = false, desc = "Set to `false` to force disabling the entire AI integration in NorteRex (no more setup options, ...)") BooleanProp {
}
