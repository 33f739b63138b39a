/*
 * Declares the experimental styledText.lineSpacing property with default 0, which each new
 * SpacedStyledText reads once in its constructor.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class LineSpacingOption extends @QPropDescI(
  key = "styledText.lineSpacing",
  def = 0,
  desc = "This option lets you increase the line spacing for all used styled text controls. Only applies for newly created controls.",
  experimental = true,
  needsRestart = false
) PropDescBase {}
