/*
 * Boolean setting, default true, enabling weekday prefixes in VerboseDateFormat for recent older
 * dates.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class LastWeekDayPref extends @QPropDescB(key = "ui.verboseDate.showDayForLastWeek", desc = "For times from the last 7 days, show the week day name.", def = true) BooleanProp {
}
