/*
 * Declares the configurable symbol, with suggested alternatives, that the painter draws for a lone
 * carriage-return line ending.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescS;

class CrSymbolProperty
	extends com.miratra.q.core.prop.@QPropDescS(key = "styledtext.lineEnding.cr", def = "\u2b70", desc =
	"The symbol used for drawing the old MacOS line-ending (\\\\r).", suggestions = "\u2b70,\u23ce,\u240d,\u2b05") StringProperty {
}
