/*
 * String setting holding a SimpleDateFormat pattern that VerboseDateFormat uses for weekday
 * prefixes, with an "EEEE" fallback.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescS;
import com.miratra.q.core.prop.StringProperty;

class WeekdayFormatPref extends @QPropDescS(key = "ui.verboseDate.weekdayFormat", desc = "The format pattern used for displaying the week day name. EEEE = fully, E = shortened", def = "EEEE") StringProperty {
}
