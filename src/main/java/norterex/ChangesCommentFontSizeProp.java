/*
 * Declares the Changes view comment font-size property; its default of 0 makes the size calculated
 * automatically to fit.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class ChangesCommentFontSizeProp extends @QPropDescI(key = "changesView.comment.fontSize", def = 0, desc = "This configures the used font-size to be used in the Changes view to show comments. If set to 0, it will be calculcated automatically to fit.", needsRestart = false) PropDescBase {}
