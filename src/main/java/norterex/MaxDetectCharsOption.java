/*
 * Integer setting read by EncodingDetectingReaderFactory's default constructor; it caps how many
 * characters the UTF-8 probe decodes, and its default 0 removes the cap.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class MaxDetectCharsOption extends @QPropDescI(
		key = "text.detectUtf8WithoutBOM.maxChars",
		def = 0,
		needsRestart = false,
		desc = "If detection of UTF-8 encoded text files without BOM is enabled, this option configures how much characters are processed. 0 means all characters."
) PropDescBase {
}
