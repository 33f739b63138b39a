/*
 * Configurable base URL for SmartLink redirection; SmartLink reads it once and uses it as the link
 * prefix.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescS;
import com.miratra.q.core.prop.StringProperty;

class SmartLinkConfig extends @QPropDescS(key = "smartlink.url", def = "https://links.example/open/", desc =
		"The URL for SmartLink redirection. "
				+ "Should be reachable for everyone in your team.") StringProperty
{
}
