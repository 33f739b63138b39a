/*
 * Declares the string setting log.splitOffFiles.prefix, default "split-off! ", needing no restart;
 * SquashSupport.stripPrefixes removes it from messages.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescS;

class SplitOffPrefixProp extends com.miratra.q.core.prop.@QPropDescS(
        key = "log.splitOffFiles.prefix",
        def = "split-off! ",
        needsRestart = false,
        desc = "Configures the prefix the Log's /Split Off Files/ command will use for the message of the split off commit."
) StringProperty {
}
