/*
 * Boolean setting, default on, read by EncodingDetectingReaderFactory to decide whether BOM-less
 * input gets probed for UTF-8.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class DetectUtf8WithoutBomOption extends @QPropDescB(
		key = "text.detectUtf8WithoutBOM",
		def = true,
		needsRestart = false,
		desc = "This option defines whether UTF-8 encoded files without BOM should be detected as UTF-8 encoded."
) BooleanProp {
}
