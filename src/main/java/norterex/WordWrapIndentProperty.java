/*
 * Declares the boolean setting, on by default and needing no restart, that enables wrapped-line
 * indentation.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class WordWrapIndentProperty extends @QPropDescB(key = "changesView.wordWrap.indentWrappedLines", def = true, needsRestart = false, desc = "Set to `false` to not indent wrapped lines.") BooleanProp
{
}
