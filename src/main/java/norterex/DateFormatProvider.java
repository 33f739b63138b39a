/*
 * Supplies a DateFormatConfig context together with the date formatter used with it.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface DateFormatProvider {

	@NotNull
	DateFormatConfig getContext();

	@NotNull
	DateFormatter getDateFormatter();
}
