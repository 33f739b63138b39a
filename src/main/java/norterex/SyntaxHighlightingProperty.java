package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

/** Data property for syntax highlighting preferences. */
class SyntaxHighlightingProperty extends @QPropDescB(
		key = "textEditors.syntaxHighlighting",
		def = true,
		desc = "If `true`, text editors try to show syntax highlighting according to the file name and the configured patterns."
) BooleanProp { }
