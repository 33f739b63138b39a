/*
 * Configurable symbol setting for the space character, exposed through
 * StyledTextPainter.spaceSymbol.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescS;

class SpaceSymbolProperty
	extends com.miratra.q.core.prop.@QPropDescS(key = "styledtext.whitespace.space", def = "\u00b7", desc = "The symbol used for drawing the space character.") StringProperty {
}
