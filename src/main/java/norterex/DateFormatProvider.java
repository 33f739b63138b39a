/*
 * Supplies a MarkerStyle context together with the date formatter used with it.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface DateFormatProvider {

	@NotNull
	MarkerStyle getContext();

	@NotNull
	DateFormatter getDateFormatter();
}
