/*
 * Declares the property that caps Compact Agent prompt previews and activity summaries, with a
 * default of 128 and a minimum of 1. The class body is empty; all its data is in the annotation.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class CompactPromptLengthSetting extends @QPropDescI(
  key = "ai.agent.output.compact.promptMaxLength",
  def = 128,
  min = 1,
  desc = "Maximum number of characters in Compact Agent prompt previews and activity summaries, including Preparation. Previews stop at the first line break or this limit, appending `...` when shortened. Machine-generated prompt information following `---` is always hidden."
) PropDescBase {

}
