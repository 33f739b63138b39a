/*
 * String option, defaulting to a newline, that CommitDetails reads to separate header values; a
 * change needs no restart.
 */
package norterex;

import com.miratra.q.core.prop.StringProperty;
import com.miratra.q.core.prop.QPropDescS;

class LogHeaderSeparatorOption extends @QPropDescS(
  key = "log.details.headerValueSeparator",
  def = "\n",
  needsRestart = false,
  desc = "This option defined how the header values of the selected commit (author, committer, parents, " +
         "children) are separated."
) StringProperty {
}
