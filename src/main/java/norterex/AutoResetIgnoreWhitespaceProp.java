/*
 * Declares a boolean setting for resetting 'Ignore Whitespace'. It defaults to false and takes
 * effect without a restart.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

class AutoResetIgnoreWhitespaceProp extends @QPropDescB(
        key="changes.autoResetIgnoreWhitespace",
        def=false,
        needsRestart=false,
        desc="If set to `true`, 'Ignore Whitespace' will be reset under certain conditions (e.g., when the file selection changes); if set to `false` 'Ignore Whitespace' is remembered."
) BooleanProp {
}
