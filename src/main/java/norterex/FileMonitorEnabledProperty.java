/*
 * Boolean property read from fileMonitor.enabled or filemonitor.enabled, default true;
 * FileMonitor2 stores its value in SUSPENDED.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class FileMonitorEnabledProperty extends @QPropDescB(key = "fileMonitor.enabled", alternates = "filemonitor.enabled",
  def = true,
  desc = "Set to `false` to disable the file monitor (which watches for file system changes)."
) BooleanProp {
}
