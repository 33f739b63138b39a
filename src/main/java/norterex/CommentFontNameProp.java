/*
 * Declares the string property that the marker painter reads as the font name for comment rows.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescS;

@QPropDescS(key = "changesView.comment.fontName", needsRestart = false, desc = "This configures the used font-name to be used in the Changes view to show comments. If set to an empty string or if the specified font is not available, the system default font is used.")
class CommentFontNameProp extends com.miratra.q.core.prop.StringProperty {

}
