/*
 * Boolean setting, applied without a restart, that turns all line-ending symbol drawing on or off.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescB;

class DrawEofProperty
	extends com.miratra.q.core.prop.@QPropDescB(key = "styledtext.drawEof", needsRestart = false, def = true, desc =
	"Set to `false` to disable any drawing of line-ending symbols.") BooleanProp {
}
