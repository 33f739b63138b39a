package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

/**
 * Whether to remember (persist) the *File Name* option of the log.
 */
class PersistFileNameSetting
	extends @QPropDescB(
		key = "log.graph.filter.persistFileNameOption",
		def = false,
		desc = "Set to `true` to remember if *File Name* filter option was selected."
	) BooleanProp {
}
