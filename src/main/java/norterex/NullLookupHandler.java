/*
 * A Remotes.Lookup that answers nothing: both the branch lookup and the default repository return
 * null. SmartLinkResolver passes it to Remotes.resolve when reading a candidate's remotes from its
 * config.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class NullLookupHandler implements Remotes.Lookup
{
	// Constructors =================================================================================

	NullLookupHandler(SmartLinkResolver pResolver)
	{
	}

	// Overridden methods =================================================================================

	@Override
	@Nullable
	public CommitId lookup(@NotNull final BranchRef2 pBranch)
	{
		return null;
	}

	@Override
	@Nullable
	public BranchRef2 getDefaultRepository()
	{
		return null;
	}
}
