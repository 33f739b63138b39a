/*
 * Formats dates relative to today, adding a "Yesterday " or weekday prefix to the time format for
 * the last days, and the full date format otherwise. Day boundaries are computed from local
 * midnight and refreshed once a minute after midnight passes. Listeners are then notified so
 * displayed texts can be reformatted. The display preferences are read once, when the class is
 * initialized.
 */
package norterex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Displays dates in a verbose way, e.g. "Today 09:23" or "Yesterday 23:42" or "Jan 12, 2009".
 */
public final class VerboseDateFormat implements DateFormatter {

	private static final Logger LOG = LoggerFactory.getLogger("sc.ui.date");

	private static final boolean showTimeOnlyForToday = new TodayTimeOnlyPref().getValue();
	private static final boolean showDayForLastWeek = new LastWeekDayPref().getValue();
	@SuppressWarnings("ConstantConditions")
	private static final String weekdayFormatPattern = new WeekdayFormatPref().getValue();

	private static final DateFormat weekdayFormat;

	static {
		SimpleDateFormat format;
		try {
			// An invalid pattern from the setting is logged and replaced by "EEEE".
			format = new SimpleDateFormat(weekdayFormatPattern, Locale.US);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			format = new SimpleDateFormat("EEEE", Locale.US);
		}
		weekdayFormat = format;
	}

	public static DateFormatter create(DateFormatConfig formatConfig) {
		final DateFormat dateFormat = formatConfig.getDateFormat();
		DateFormat timeFormat = null;
		if (formatConfig.useVerboseFormat()) {
			// A null time format makes format always use the full date format.
			timeFormat = formatConfig.getTimeFormat();
		}
		return new VerboseDateFormat(dateFormat, timeFormat);
	}

	private final ListenerList listeners = new ListenerList();
	private final DateFormat dateFormat;
	private final DateFormat timeFormat;
	private long lastWeekStart;
	private long yesterdayStart;
	private long todayStart;
	private long tomorrowStart;

	private VerboseDateFormat(DateFormat dateFormat, @Nullable DateFormat timeFormat) {
		this.dateFormat = dateFormat;
		this.timeFormat = timeFormat;
		updateBoundaries();
		Timers.schedule(60 * 1000, () -> {
			// Does nothing until the clock passes tomorrowStart, so boundaries and listeners
			// update once per day.
			if (System.currentTimeMillis() < tomorrowStart) return;
			updateBoundaries();
			Cleanup.asyncExec(() -> {
				synchronized (listeners) {
					listeners.notifyListeners(VerboseDateFormat.this);
				}
			});
		});
	}

	@Override
	@NotNull
	public String format(@NotNull Date date) {
		if (timeFormat != null) {
			final String prefix = relativeDayPrefix(date);
			if (prefix != null) {
				return prefix + timeFormat.format(date);
			}
		}
		return dateFormat.format(date);
	}

	@Override
	public void addListener(@NotNull DateListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(@NotNull DateListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private void updateBoundaries() {
		final GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(new Date());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		todayStart = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_MONTH, -1);
		yesterdayStart = cal.getTimeInMillis();
		// Six days before today's midnight, so weekday prefixes cover the five days before
		// yesterday.
		cal.add(Calendar.DAY_OF_MONTH, -5);
		lastWeekStart = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_MONTH, 7);
		tomorrowStart = cal.getTimeInMillis();
	}

	@Nullable
	private String relativeDayPrefix(Date date) {
		final long time = date.getTime();
		// For example, at three days before today's midnight plus 9 hours, the time is below
		// yesterdayStart but not below lastWeekStart. It therefore gets a weekday prefix such as
		// "Friday ", followed by the time.
		if (time < yesterdayStart) {
			if (time < lastWeekStart || !showDayForLastWeek) {
				return null;
			} else {
				return weekdayFormat.format(date) + " ";
			}
		} else if (time < todayStart) {
			return "Yesterday ";
		} else if (time < tomorrowStart) {
			//noinspection ConstantConditions
			return showTimeOnlyForToday ? "" : "Today ";
		} else {
			// Times from tomorrow on get no prefix and fall back to the full date.
			return null;
		}
	}
}
