/*
 * Configurable symbol, with suggested alternatives, that the painter draws for a line-feed line
 * ending.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescS;

class LineFeedSymbolProperty
	extends com.miratra.q.core.prop.@QPropDescS(key = "styledtext.lineEnding.lf", def = "\u21b2", desc =
	"The symbol used for drawing the Unix line-ending (\\\\n).", suggestions = "\u21b2,\u2936,\u240a,\u2b07") StringProperty {
}
