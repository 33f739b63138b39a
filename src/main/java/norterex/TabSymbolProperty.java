/*
 * Configurable symbol setting for the tab character, exposed through StyledTextPainter.tabSymbol.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescS;

class TabSymbolProperty
	extends com.miratra.q.core.prop.@QPropDescS(key = "styledtext.whitespace.tab", def = "\u00bb", desc = "The symbol used for drawing the tab character.") StringProperty {
}
