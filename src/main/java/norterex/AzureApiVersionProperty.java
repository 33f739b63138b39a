/*
 * Defines a string property, keyed azure.apiVersion with default 6.0, that buildUrl appends to
 * every request.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescS;
import com.miratra.q.core.prop.StringProperty;

class AzureApiVersionProperty extends @QPropDescS(key = "azure.apiVersion", def = "6.0", desc = "The API version which will be sent with each REST call.") StringProperty {}
