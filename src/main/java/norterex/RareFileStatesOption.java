package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

/** Show assume-unchanged and skip-worktree toggle commands? */
class RareFileStatesOption extends @QPropDescB(
		key = "file.contextMenu.toggleRareFileStates",
		def = true,
		desc = "If this option is set to `false`, the *Toggle 'Assume Unchanged'* and *Toggle 'Skip Worktree'* " +
				"commands will not be available in the Log and Working Tree Files view context menu.") BooleanProp
{
}
