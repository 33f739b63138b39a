/*
 * Boolean setting, default true; when true, VerboseDateFormat gives today's times an empty prefix.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class TodayTimeOnlyPref extends @QPropDescB(key = "ui.verboseDate.showOnlyTimeForToday", desc = "For times from today only show the time, no 'Today'.", def = true) BooleanProp {
}
