/*
 * Produces SmartLink text for the given URL and message options.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface SmartLinkGenerator
{
	String generateSmartLink(@NotNull LinkOptions linkOptions);
}
